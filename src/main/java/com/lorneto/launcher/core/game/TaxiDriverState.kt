/*
 * Holds the taxi-driver screen's statistics, each of which may be null, plus an optional current
 * order.
 */
package com.lorneto.launcher.core.game

/** A taxi-driver service screen. */
data class TaxiDriverState(
    val rating: Double?,
    val completed: Int?,
    val income: Int?,
    val order: TaxiDriverOrder? = null,
    override val revision: Int = 0,
    override val pending: Int? = null,
    override val message: String? = null,
) : DonorGuiState {
    /**
     * Declared in the body, so it is left out of equals, hashCode and copy.
     */
    override val screen: Int = 16
}
