/*
 * Taxi driver details; name, phone and car are all plain strings.
 */
package com.lorneto.launcher.core.game

data class TaxiDriverInfo(
    val name: String,
    val phone: String,
    val car: String,
)
