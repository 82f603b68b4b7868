/*
 * Player-list screen state, defaulting to empty, loading, with no cap or message.
 */
package com.lorneto.launcher.core.game

data class TabGuiState(
    val players: List<TabPlayer> = emptyList(),
    val maxPlayers: Int? = null,
    val loading: Boolean = true,
    val message: String? = null,
)
