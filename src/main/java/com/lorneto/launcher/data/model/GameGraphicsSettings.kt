/*
 * Holds graphics choices and converts them to and from a five-integer array. Both directions pass
 * through normalized, so resolution and FPS always end up within their allowed option lists.
 */
package com.lorneto.launcher.data.model

data class GameGraphicsSettings(
    val resolutionPercent: Int = 100,
    val fpsLimit: Int = 60,
    val shadows: Boolean = false,
    val reflections: Boolean = false,
    val water: Boolean = false
) {
    /**
     * Values outside the option lists fall back to defaults; for example, fpsLimit 90 becomes 60
     * and resolution 80 becomes 100.
     */
    fun normalized(): GameGraphicsSettings {
        val resolution = if (resolutionPercent in resolutionOptions) resolutionPercent else 100
        val fps = if (fpsLimit in fpsOptions) fpsLimit else 60
        return copy(resolutionPercent = resolution, fpsLimit = fps)
    }

    /**
     * The order is resolution, fps, shadows, reflections, water, with the booleans written as 1 or
     * 0.
     */
    fun toWire(): IntArray {
        val settings = normalized()
        return intArrayOf(
            settings.resolutionPercent,
            settings.fpsLimit,
            if (settings.shadows) 1 else 0,
            if (settings.reflections) 1 else 0,
            if (settings.water) 1 else 0
        )
    }

    companion object {
        val resolutionOptions = listOf(50, 75, 100)
        val fpsOptions = listOf(30, 45, 60)

        fun fromWire(values: IntArray?): GameGraphicsSettings {
            // Null or wrong-length input gives defaults, and only exactly 1 counts as true.
            if (values == null || values.size != 5) return GameGraphicsSettings()
            return GameGraphicsSettings(
                resolutionPercent = values[0],
                fpsLimit = values[1],
                shadows = values[2] == 1,
                reflections = values[3] == 1,
                water = values[4] == 1
            ).normalized()
        }
    }
}
