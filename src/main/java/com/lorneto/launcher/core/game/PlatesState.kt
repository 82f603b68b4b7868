/*
 * Immutable snapshot of plate-screen fields; both prices default to null and request to no action.
 */
package com.lorneto.launcher.core.game

internal data class PlatesState(
    val donate: Boolean,
    val country: Int = 0,
    val plate: String = "",
    val region: String = "",
    val purchasePrice: Int? = null,
    val generationPrice: Int? = null,
    val tariffVerified: Boolean = false,
    val request: PlatesAction? = null,
    val purchased: Boolean = false,
    val outcomeUnknown: Boolean = false,
    override val pending: Int? = null,
    override val revision: Int = 0,
    override val message: String? = null,
) : DonorGuiState {
    /**
     * Always 1 and outside the constructor, so copy cannot change it and equality ignores it.
     */
    override val screen: Int = 1
}
