/*
 * Pairs a numeric option id, which SpawnGuiState.selected refers to, with a title.
 */
package com.lorneto.launcher.core.game

data class SpawnChoice(
    val id: Int,
    val title: String
)
