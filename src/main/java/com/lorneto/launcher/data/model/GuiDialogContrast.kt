/*
 * Computes sRGB relative luminance and the WCAG contrast ratio, which GuiDialogAppearance uses to
 * decide whether an accent stands out.
 */
package com.lorneto.launcher.data.model

import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

internal object GuiDialogContrast {
    private fun channel(rgb: Int, shift: Int): Double {
        val value = ((rgb ushr shift) and 0xFF) / 255.0
        // Linearizes one 8-bit channel with the sRGB transfer curve; the alpha byte is never read.
        return if (value <= 0.04045) value / 12.92 else ((value + 0.055) / 1.055).pow(2.4)
    }

    // Relative luminance of an sRGB color.
    fun luminance(rgb: Int): Double =
        0.2126 * channel(rgb, 16) + 0.7152 * channel(rgb, 8) + 0.0722 * channel(rgb, 0)

    /**
     * Argument order does not matter; results run from 1 for equal luminance to 21 for black
     * against white (1.05 / 0.05).
     */
    fun ratio(first: Int, second: Int): Double {
        val firstLuminance = luminance(first)
        val secondLuminance = luminance(second)
        return (max(firstLuminance, secondLuminance) + 0.05) / (min(firstLuminance, secondLuminance) + 0.05)
    }

    /**
     * A hex that fails normalization falls back to the default hex; true means luminance above
     * 0.179, where black text is chosen over white.
     */
    fun darkTextOn(hex: String): Boolean {
        val rgb = GuiDialogStyle.normalizeHex(hex)?.substring(1)?.toLong(16)
            ?: GuiDialogStyle.DEFAULT.hex.substring(1).toLong(16)
        fun channel(shift: Int): Double {
            val value = ((rgb shr shift) and 0xFFL) / 255.0
            return if (value <= 0.04045) value / 12.92 else ((value + 0.055) / 1.055).pow(2.4)
        }
        return 0.2126 * channel(16) + 0.7152 * channel(8) + 0.0722 * channel(0) > 0.179
    }
}
