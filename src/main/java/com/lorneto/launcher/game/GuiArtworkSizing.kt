/*
 * Picks decode and preview sizes for artwork. target rounds a pixel count up to a 128 step, sample
 * picks a power-of-two subsampling factor with a cap on decoded pixels, and preview picks between
 * two preview sizes.
 */
package com.lorneto.launcher.game

import com.lorneto.launcher.core.game.ClientModelPreview
import com.lorneto.launcher.core.game.GamePreview
import kotlin.math.ceil
import kotlin.math.max

internal object GuiArtworkSizing {
    const val MAX_DECODE_PIXELS = 4_194_304L

    /**
     * Caps at 2048, then rounds up to a multiple of 128; 300 gives 384, and zero or negative gives
     * 0.
     */
    fun target(pixels: Int): Int = if (pixels <= 0) 0 else (pixels.coerceAtMost(2048)
        .plus(127) / 128 * 128).coerceAtMost(2048)

    fun sample(width: Int, height: Int, targetWidth: Int, targetHeight: Int, crop: Boolean): Int {
        require(width in 1..8192)
        require(height in 1..8192)
        val widthScale = targetWidth.coerceIn(1, 2048).toDouble() / width
        val heightScale = targetHeight.coerceIn(1, 2048).toDouble() / height
        // Crop covers the target, so it uses the larger scale; fit uses the smaller one; neither
        // ever upscales.
        val outputScale = minOf(1.0, if (crop) maxOf(widthScale, heightScale) else minOf(widthScale, heightScale))
        val requiredWidth = ceil(width * outputScale).toInt().coerceAtLeast(1)
        val requiredHeight = ceil(height * outputScale).toInt().coerceAtLeast(1)
        var sample = 1
        // For 4000x3000 fitted into 500x500, the required size is 500x375, and doubling stops at 8
        // since 4000/16 drops below 500.
        while (width / (sample * 2) >= requiredWidth && height / (sample * 2) >= requiredHeight) {
            sample *= 2
        }
        // Even after that, keeps doubling until the rounded-up decoded area fits within
        // MAX_DECODE_PIXELS.
        while (((width + sample - 1) / sample).toLong() * ((height + sample - 1) / sample) > MAX_DECODE_PIXELS) {
            sample *= 2
        }
        return sample
    }

    fun preview(spec: GamePreview?, width: Int, height: Int): GamePreview? {
        if (spec == null || !ClientModelPreview.valid(spec) || width <= 0 || height <= 0) return null
        val required = max(width, height)
        // Uses 512 if either the requested side or the existing size exceeds 256, otherwise 256.
        return spec.copy(size = if (required > 256 || spec.size > 256) 512 else 256)
    }
}
