/*
 * Holds one market product's fields; model may be null, and status defaults to 0 when omitted.
 */
package com.lorneto.launcher.core.game

data class MarketProduct(
    val id: Int, val inventoryId: Int, val model: Int?, val type: Int, val name: String,
    val amount: Int, val price: Int, val seller: String, val liked: Boolean, val status: Int = 0
)
