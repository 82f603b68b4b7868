/*
 * Taxi order details: route, distance, duration and type are text, price an integer.
 */
package com.lorneto.launcher.core.game

data class TaxiDriverOrder(
    val start: String,
    val end: String,
    val distance: String,
    val duration: String,
    val price: Int,
    val type: String,
)
