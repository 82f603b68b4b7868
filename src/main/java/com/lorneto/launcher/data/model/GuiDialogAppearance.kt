/*
 * Turns a GuiDialogStyle into the colors, radii and strokes a dialog draws with, normalizing it
 * first so the hex is always a valid #RRGGBB. When customized is false, the theme, hex, opacity
 * and corners are ignored. The result is then the light palette with a fixed red accent, an opaque
 * white surface and rounded corners. Customized styles pick light or dark colors by theme and ask
 * GuiDialogContrast whether the accent stands out from the base.
 */
package com.lorneto.launcher.data.model

internal class GuiDialogAppearance(value: GuiDialogStyle) {
    private val style = value.normalized()

    val customized = style.customized
    val isLight = !customized || style.theme == GuiDialogTheme.LIGHT
    val accent = if (customized) rgb(style.hex) else 0xFFFF1736.toInt()
    val ink = if (isLight) 0xFF1C1D2E.toInt() else 0xFFFFFFFF.toInt()
    val muted = if (isLight) 0xFF616575.toInt() else 0xFFB9C4D5.toInt()
    val field = if (isLight) 0xFFF5F5F8.toInt() else 0xFF303B4C.toInt()
    val border = if (isLight) 0xFFC4C6D3.toInt() else 0xFF506076.toInt()
    val secondary =
        if (isLight) 0xFFE7E8EE.toInt() else 0xFF2C384A.toInt()
    val base =
        if (isLight) {
            0xFFFFFFFF.toInt()
        } else if (style.theme == GuiDialogTheme.GLASS) {
            0xFF172538.toInt()
        } else {
            0xFF1B2230.toInt()
        }
    val translucent = customized && style.opacity < 100
    /**
     * Opacity maps to an alpha byte by integer division, e.g. 50 gives (50*255)/100 = 127, so
     * translucent is true exactly when this alpha is below 255.
     */
    val surface = if (customized) withAlpha(base, (style.opacity * 255) / 100) else 0xFFFFFFFF.toInt()
    val selected = if (customized) withAlpha(accent, if (isLight) 0x1A else 0x38) else 0xFFFFEEF1.toInt()
    val rowBackground = base
    val primaryText =
        if (customized && GuiDialogContrast.darkTextOn(style.hex)) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
    val radius = if (!customized || style.corners == GuiCornerStyle.ROUNDED) 14f else 5f
    val innerRadius = if (!customized || style.corners == GuiCornerStyle.ROUNDED) 10f else 4f
    val rowRadius = if (!customized || style.corners == GuiCornerStyle.ROUNDED) 8f else 3f
    val surfaceStroke = if (isLight) null else border
    val visibleAccentStroke =
        if (!customized) null else if (GuiDialogContrast.ratio(accent, base) < 3.0) muted else accent
    val selectionStroke = visibleAccentStroke ?: accent
    val indicator = if (customized && GuiDialogContrast.ratio(accent, base) < 3.0) ink else accent
    val inputHighlight = if (customized) selected else 0x33FF1736
    val eyeTint = if (customized) muted else 0xFF7D8090.toInt()

    companion object {
        private fun rgb(hex: String): Int = (0xFF000000L or hex.substring(1).toLong(16)).toInt()

        private fun withAlpha(rgb: Int, alpha: Int): Int = (rgb and 0x00FFFFFF) or (alpha shl 24)
    }
}
