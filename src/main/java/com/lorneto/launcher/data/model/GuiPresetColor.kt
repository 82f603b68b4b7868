/*
 * Immutable value pairing a color's display name with its hex string.
 */
package com.lorneto.launcher.data.model

data class GuiPresetColor(val name: String, val hex: String)
