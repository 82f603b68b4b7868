/*
 * Immutable result holding a success flag, a message, a nullable product id and an event code.
 */
package com.lorneto.launcher.core.game

data class DonateReceipt(
    val success: Boolean,
    val message: String,
    val productId: Int?,
    val event: Int,
)
