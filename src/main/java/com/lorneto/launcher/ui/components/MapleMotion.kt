/*
 * Gives each index a time-driven position and rotation for drifting items, with x and y as
 * fractions of the area.
 */
package com.lorneto.launcher.ui.components

import kotlin.math.sin

object MapleMotion {
    const val NORMAL_COUNT = 12
    const val LOW_RAM_COUNT = 6

    fun x(index: Int, seconds: Float): Float {
        val base = index * 0.618034f
        val drift = sin(seconds * 0.43f + index * 1.9f) * 0.045f
        return (base % 1f) + drift
    }

    fun y(index: Int, seconds: Float): Float {
        val start = index * 0.173f
        // y wraps every 1.2 units and is shifted by -0.1, so it runs from -0.1 to 1.1; for
        // example, index 0 at 40 s gives 1.0 % 1.2 - 0.1 = 0.9.
        return ((start + seconds * (0.025f + (index % 4) * 0.004f)) % 1.2f) - 0.1f
    }

    fun angle(index: Int, seconds: Float): Float =
        index * 31f + seconds * (8f + (index % 3) * 5f)
}
