/*
 * Holds fixed, fully opaque ARGB Compose colours in one object for shared use.
 */
package com.lorneto.launcher.game

import androidx.compose.ui.graphics.Color

object Donate106Colors {
    val Gray = Color(0xFF38383D)
    val Inactive = Color(0xFF737373)
    val Blue = Color(0xFF4D5877)
    val Lip = Color(0xFF9DA8C7)
    val Yellow = Color(0xFFFFBA08)
    val Dialog = Color(0xFF1A1A1A)
    val White = Color(0xFFFDFDFD)
}
