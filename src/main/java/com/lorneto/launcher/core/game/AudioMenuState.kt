/*
 * Holds the audio menu's tab, page, mask, song slots and current playing title.
 */
package com.lorneto.launcher.core.game

// State of the audio menu.
data class AudioMenuState(
    val tab: Int,
    val page: Int,
    val mask: Int,
    val entries: List<AudioEntry>,
    val playing: String,
    override val revision: Int = 0,
    override val pending: Int? = null,
    override val message: String? = null,
) : DonorGuiState {
    /**
     * Fixed at 9 for every instance; copy() cannot change it.
     */
    override val screen: Int = 9
}
