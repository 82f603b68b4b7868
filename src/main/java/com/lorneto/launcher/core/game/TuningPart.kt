/*
 * Pairs a part id with a status code; data class equality compares both values.
 */
package com.lorneto.launcher.core.game

data class TuningPart(val id: Int, val status: Int)
