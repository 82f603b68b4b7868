/*
 * Serializes a dialog style to newline-separated key=value text and parses it back; encode
 * normalizes first, so decoding its output yields the normalized style.
 */
package com.lorneto.launcher.data.model

internal object GuiDialogStyleCodec {
    fun encode(value: GuiDialogStyle): String {
        val style = value.normalized()
        return buildString {
            append("schema=1\n")
            append("customized=").append(style.customized).append('\n')
            append("hex=").append(style.hex).append('\n')
            append("theme=").append(style.theme.name).append('\n')
            append("opacity=").append(style.opacity).append('\n')
            append("corners=").append(style.corners.name).append('\n')
            append("customHex=").append(style.customHex).append('\n')
        }
    }

    // Any malformed input falls back to the default style.
    fun decode(text: String): GuiDialogStyle = runCatching {
        require(text.length <= 4096)
        // Empty lines are skipped, so the trailing newline is harmless, and limit 2 keeps any
        // further '=' inside the value.
        val pairs = text.lineSequence().filter(String::isNotEmpty).map { line ->
            val pair = line.split('=', limit = 2)
            require(pair.size == 2)
            pair[0] to pair[1]
        }.toList()
        val values = pairs.toMap()
        // Duplicate keys are rejected by comparing the pair count with the map size; unknown keys
        // are ignored.
        require(pairs.size == values.size && values["schema"] == "1")
        // customized must be exactly "true" or "false" and customHex must be present; either
        // failure throws and yields DEFAULT.
        GuiDialogStyle.fromStored(
            hex = values["hex"],
            theme = values["theme"],
            opacity = values["opacity"]?.toIntOrNull(),
            corners = values["corners"],
            customized = values["customized"]?.toBooleanStrictOrNull() ?: error("customized"),
            customHex = values.getValue("customHex"),
        )
    }.getOrDefault(GuiDialogStyle.DEFAULT)
}
