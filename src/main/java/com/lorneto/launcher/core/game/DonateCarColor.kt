/*
 * One car colour option; displayColor is null unless separately set.
 */
package com.lorneto.launcher.core.game

data class DonateCarColor(
    val gameColor: Int,
    val standard: Boolean,
    val displayColor: Long? = null
)
