/*
 * Converts screen pixels, density and font scale into dialog pixel sizes: fit works in dp to
 * choose a compact mode, then derives width, height cap, spacing and which labels to hide.
 */
package com.lorneto.launcher.core.game

internal data class NativeDialogViewport(
    val width: Int,
    val maxHeight: Int,
    val padding: Int,
    val gap: Int,
    val compact: Boolean,
    val hideHeading: Boolean,
    val hideInputLabel: Boolean,
) {
    companion object {
        fun fit(width: Int, height: Int, density: Float, fontScale: Float, hasInput: Boolean): NativeDialogViewport {
            // Zero, negative, NaN or infinite values fail here instead of skewing the dp math.
            require(width > 0 && height > 0 && density.isFinite() && density > 0f && fontScale.isFinite() && fontScale > 0f)
            val heightDp = height / density
            val widthDp = width / density
            // Small screens and large font scales use the compact layout.
            val compact = heightDp < 380f || widthDp < 720f || fontScale >= 1.3f
            fun dp(value: Float) = (value * density).toInt().coerceAtLeast(1)
            val margin = dp(if (compact) 8f else 12f)
            val availableWidth = (width - margin * 2).coerceAtLeast(1)
            val widthRatio = if (compact) .46f else .50f
            val minWidth = dp(280f * fontScale.coerceIn(1f, 1.15f))
            val maxWidth = dp(if (compact) 440f else 560f)
            // Example: width 1920, density 2, fontScale 1, not compact: 960 stays within
            // 560..1120; the margin cap is applied last so it wins over minWidth.
            val dialogWidth = (width * widthRatio).toInt().coerceIn(minWidth, maxWidth).coerceAtMost(availableWidth)
            return NativeDialogViewport(
                width = dialogWidth,
                maxHeight = (height - margin * 2).coerceAtLeast(1),
                padding = dp(if (heightDp < 190f) 8f else if (compact) 12f else 18f),
                gap = dp(if (heightDp < 190f) 4f else if (compact) 8f else 12f),
                compact = compact,
                hideHeading = hasInput && heightDp < 190f * fontScale.coerceIn(1f, 1.35f),
                hideInputLabel = hasInput && heightDp < 155f * fontScale.coerceIn(1f, 1.35f),
            )
        }
    }
}
