/*
 * Lists four market modes, each with a fixed integer code in wire that differs from its ordinal.
 */
package com.lorneto.launcher.core.game

enum class MarketMode(val wire: Int) { SELL(10), BUY(12), EDIT(15), HISTORY(18) }
