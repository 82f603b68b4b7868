/*
 * Immutable award record holding an id, a name and a spray value.
 */
package com.lorneto.launcher.core.game

data class CaseAward(val id: Int, val name: String, val spray: Int)
