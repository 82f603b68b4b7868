/*
 * Immutable pairing of a bonus id with an integer status.
 */
package com.lorneto.launcher.core.game

data class CaseBonus(val id: Int, val status: Int)
