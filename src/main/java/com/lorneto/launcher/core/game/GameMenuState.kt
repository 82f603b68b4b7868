/*
 * Immutable menu state implementing DonorGuiState; its screen is always 14, whatever the
 * constructor arguments.
 */
package com.lorneto.launcher.core.game

data class GameMenuState(
    override val revision: Int = 0,
    override val pending: Int? = null,
    override val message: String? = null
) : DonorGuiState {
    override val screen: Int = 14
}
