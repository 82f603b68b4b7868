/*
 * Immutable spawn selection state; selected defaults to the first choice's id, or null when
 * choices is empty.
 */
package com.lorneto.launcher.core.game

data class SpawnGuiState(
    val choices: List<SpawnChoice>,
    val selected: Int? = choices.firstOrNull()?.id,
    val pending: Boolean = false,
    val revision: Int = 0,
    val message: String? = null,
    val usedStationFallback: Boolean = false
)
