/*
 * Pairs each preset's display label with fixed settings; ECONOMY uses 75% resolution and 30 FPS.
 */
package com.lorneto.launcher.data.model

enum class GraphicsPreset(val label: String, val settings: GameGraphicsSettings) {
    ECONOMY("ЭКО", GameGraphicsSettings(75, 30)),
    STANDARD("ОБЫЧНЫЙ", GameGraphicsSettings(100, 60, false, false, false)),
    HIGH("ВЫСОКИЙ", GameGraphicsSettings(100, 60, true, true, true))
}
