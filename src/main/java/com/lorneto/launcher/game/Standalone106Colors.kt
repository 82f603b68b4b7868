/*
 * Groups a fixed palette of named ARGB colors in one object, so screens can share them by name.
 */
package com.lorneto.launcher.game

import androidx.compose.ui.graphics.Color

object Standalone106Colors {
    val Red = Color(0xFFE2310C)
    val GrayBlue = Color(0xFF6D7999)
    val DarkBlue = Color(0xFF2D3447)
    val BlackBlue = Color(0xFF2A3754)
    val Panel = Color(0xFF252736)
    val Background = Color(0xFF141A26)
    val Green = Color(0xFF28B22D)
}
