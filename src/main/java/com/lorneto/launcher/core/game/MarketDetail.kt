/*
 * Pairs a MarketProduct with a MarketMode in one immutable value.
 */
package com.lorneto.launcher.core.game

data class MarketDetail(val mode: MarketMode, val product: MarketProduct)
