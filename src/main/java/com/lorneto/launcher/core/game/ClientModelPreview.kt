/*
 * Checks model preview requests against fixed ranges. It also turns a rendered byte buffer of four
 * bytes per pixel into one big-endian packed Int per pixel.
 */
package com.lorneto.launcher.core.game

import java.nio.ByteBuffer
import java.nio.ByteOrder

object ClientModelPreview {

    /**
     * A null zoom or pose passes. A zoom must be finite and within 0.5–1.5.
     */
    fun valid(spec: GamePreview): Boolean =
        spec.type in setOf(0, 2, 7) &&
            spec.model in 0..65535 &&
            spec.color1 in 0..255 &&
            spec.color2 in 0..255 &&
            spec.size in 64..512 &&
            spec.zoom?.let { it.isFinite() && it in 0.5f..1.5f } != false &&
            (spec.pose == null || spec.pose.valid())

    @JvmStatic
    fun pixels(buffer: ByteArray?, width: Int, height: Int): IntArray? {
        if (width !in 1..512 || height !in 1..512) {
            return null
        }
        // The size is compared as Long, e.g. 512 × 512 needs exactly 1,048,576 bytes; any other
        // length gives null.
        if (buffer == null || buffer.size.toLong() != width.toLong() * height * 4L) {
            return null
        }
        return IntArray(width * height).also {
            ByteBuffer.wrap(buffer)
                .order(ByteOrder.BIG_ENDIAN)
                .asIntBuffer()
                .get(it)
        }
    }
}
