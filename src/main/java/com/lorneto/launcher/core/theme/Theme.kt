/*
 * Defines the launcher's fixed dark palette and wraps content in a MaterialTheme built from it.
 * YankyzzTheme has no light variant, so every caller gets DarkColors, slightly rounded shapes and
 * default typography with bodyLarge's line height cleared.
 */
package com.lorneto.launcher.core.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

val Graphite = Color(0xFF101113)
val GraphiteElevated = Color(0xFF181A1E)
val GraphiteCard = Color(0xFF202328)
val Snow = Color(0xFFF5F7FA)
val Muted = Color(0xFFA5ABB4)
val YankyzzRed = Color(0xFFE43B4F)
val YankyzzRedPressed = Color(0xFFB92E3E)
val OnlineGreen = Color(0xFF49D17D)

/**
 * Roles not listed here keep darkColorScheme's defaults. Primary and its container are the red
 * pair, and surfaces step up from Graphite to GraphiteCard.
 */
private val DarkColors = darkColorScheme(
    primary = YankyzzRed,
    onPrimary = Color.White,
    primaryContainer = YankyzzRedPressed,
    onPrimaryContainer = Color.White,
    background = Graphite,
    onBackground = Snow,
    surface = GraphiteElevated,
    onSurface = Snow,
    surfaceVariant = GraphiteCard,
    onSurfaceVariant = Muted,
    error = Color(0xFFFF6B6B),
    outline = Color(0xFF343941)
)

/**
 * The bodyLarge line height is set to Unspecified, so that text falls back to its font's own line
 * spacing.
 */
@Composable
fun YankyzzTheme(content: @Composable () -> Unit) = MaterialTheme(
    colorScheme = DarkColors,
    shapes = Shapes(
        small = RoundedCornerShape(12.dp),
        medium = RoundedCornerShape(12.dp),
        large = RoundedCornerShape(14.dp)
    ),
    typography = Typography().let { base ->
        base.copy(bodyLarge = base.bodyLarge.copy(lineHeight = TextUnit.Unspecified))
    },
    content = content
)
