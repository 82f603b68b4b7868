/*
 * One coin offer; oldCoins is null unless an earlier amount is given.
 */
package com.lorneto.launcher.core.game

data class CoinPackage106(
    val id: String,
    val coins: Int,
    val priceLabel: String,
    val title: String,
    val imageUrl: String = "",
    val oldCoins: Int? = null,
    val saleLabel: String = ""
)
