/*
 * Derives sizes from an available width and height by scaling against a fixed reference layout,
 * with floors that stop insets, gaps, the header and text from shrinking too far.
 */
package com.lorneto.launcher.game

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

data class DonateReferenceMetrics(
    val width: Dp,
    val height: Dp,
) {
    // Scale relative to a 2306 x 1080 reference layout
    val scale: Float
        get() = minOf(
            width.value / 2306f,
            height.value / 1080f,
        )

    /**
     * Scale is the smaller of the two ratios: at 1153 x 1080 it is 0.5, so dp(100f) gives 50.dp.
     */
    fun dp(value: Float): Dp = (value * scale).dp
    fun sp(value: Float): TextUnit = (value * scale).coerceAtLeast(10f).sp

    val inset: Dp get() = (width * 0.02385f).coerceAtLeast(8.dp)
    val gap: Dp get() = (width * 0.0165f).coerceAtLeast(6.dp)
    val header: Dp get() = dp(88f).coerceAtLeast(48.dp)
    val sidebar: Dp get() = (width - inset * 2f) * 0.203f
}
