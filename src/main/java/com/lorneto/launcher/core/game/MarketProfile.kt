/*
 * Bundles a name with two counts, activeLots and activeTotal, in one immutable value.
 */
package com.lorneto.launcher.core.game

data class MarketProfile(val name: String, val activeLots: Int, val activeTotal: Int)
