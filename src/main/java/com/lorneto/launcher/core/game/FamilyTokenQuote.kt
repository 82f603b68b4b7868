/*
 * Value pair of a count and its price, both plain Int values compared by value.
 */
package com.lorneto.launcher.core.game

data class FamilyTokenQuote(val count: Int, val price: Int)
