/*
 * Holds a dialog style choice and validates it; any invalid field makes the whole style fall back
 * to DEFAULT rather than being repaired field by field.
 */
package com.lorneto.launcher.data.model

data class GuiDialogStyle(
    val hex: String = "#FF1736",
    val theme: GuiDialogTheme = GuiDialogTheme.LIGHT,
    val opacity: Int = 100,
    val corners: GuiCornerStyle = GuiCornerStyle.ROUNDED,
    val customized: Boolean = false,
    val customHex: String = "#2389FF",
) {
    fun normalized(): GuiDialogStyle {
        val color = normalizeHex(hex) ?: return DEFAULT
        val custom = normalizeHex(customHex) ?: return DEFAULT
        // Opacity must be a multiple of 5 from 35 to 100; a value such as 42 or 30 resets every
        // field, customized included.
        return if (opacity !in 35..100 || opacity % 5 != 0) {
            DEFAULT
        } else {
            copy(hex = color, customHex = custom)
        }
    }

    companion object {
        val DEFAULT = GuiDialogStyle()

        /**
         * Accepts surrounding whitespace, an optional leading # and either letter case, e.g. "
         * ff1736" gives "#FF1736"; any length other than six digits gives null.
         */
        fun normalizeHex(raw: String): String? {
            val digits = raw.trim().removePrefix("#")
            if (digits.length != 6 || !digits.all { it in '0'..'9' || it in 'A'..'F' || it in 'a'..'f' }) {
                return null
            }
            return "#${digits.uppercase()}"
        }

        /**
         * Unlike the constructor, this defaults customized to true. Theme and corners must match
         * an enum name exactly, case included, and any null or invalid value returns DEFAULT.
         */
        fun fromStored(
            hex: String?,
            theme: String?,
            opacity: Int?,
            corners: String?,
            customized: Boolean = true,
            customHex: String = "#2389FF",
        ): GuiDialogStyle {
            val normalizedHex = normalizeHex(hex.orEmpty()) ?: return DEFAULT
            val storedTheme = GuiDialogTheme.entries.firstOrNull { it.name == theme } ?: return DEFAULT
            val storedCorners = GuiCornerStyle.entries.firstOrNull { it.name == corners } ?: return DEFAULT
            val storedOpacity = opacity?.takeIf { it in 35..100 && it % 5 == 0 } ?: return DEFAULT
            val normalizedCustom = normalizeHex(customHex) ?: return DEFAULT
            return GuiDialogStyle(normalizedHex, storedTheme, storedOpacity, storedCorners, customized, normalizedCustom)
        }
    }
}
