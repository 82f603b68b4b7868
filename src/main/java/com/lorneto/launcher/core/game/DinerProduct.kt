/*
 * Describes one diner item with a name, a price and a satiety value.
 */
package com.lorneto.launcher.core.game

data class DinerProduct(val name: String, val price: Int, val satiety: Int)
