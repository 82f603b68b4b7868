/*
 * Immutable case record with an id, an owned value and a sale flag.
 */
package com.lorneto.launcher.core.game

data class CaseEntry(val id: Int, val owned: Int, val sale: Boolean)
