package com.lorneto.launcher.core.game

/**
 * Screen lives in the body, so copy() keeps 27 and equals ignores it.
 */
data class VehicleMenuState(
    val enabled: Set<Int>,
    override val revision: Int = 0, override val pending: Int? = null, override val message: String? = null,
) : DonorGuiState {
    // Screen id of the vehicle menu GUI
    override val screen: Int = 27
}
