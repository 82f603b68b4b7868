/*
 * Holds a destination form's name, coordinates, price list and balances, with company, rate and
 * payment selections defaulting to zero and optional driver details.
 */
package com.lorneto.launcher.core.game

/** A taxi destination form. */
data class TaxiPassengerState(
    val destination: String,
    val x: Double,
    val y: Double,
    val prices: List<Int>,
    val cash: Int?,
    val bank: Int?,
    val company: Int = 0,
    val rate: Int = 0,
    val payment: Int = 0,
    val driver: TaxiDriverInfo? = null,
    override val revision: Int = 0,
    override val pending: Int? = null,
    override val message: String? = null,
) : DonorGuiState {
    /**
     * Declared in the body, so it is left out of equals, hashCode and copy.
     */
    override val screen: Int = 17
}
