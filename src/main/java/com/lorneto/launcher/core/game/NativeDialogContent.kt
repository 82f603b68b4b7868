/*
 * Holds a native dialog's style code and raw text and derives list items, an optional header and
 * the reply for a choice. Style 5 takes its first line as the header. Styles 2, 4 and 5 are lists,
 * and styles 1 and 3 reply with the typed input.
 */
package com.lorneto.launcher.core.game

data class NativeDialogContent(val style: Int, val text: String) {
    val items: List<String> get() = text.split('\n').map { it.trimEnd('\r') }.let { all ->
        val body = if (style == 5) all.drop(1) else all
        // Trailing empty lines are trimmed: ["a","","b",""] gives used 3, keeping ["a","","b"]. An
        // all-empty body gives 0 items.
        val used = body.indexOfLast(String::isNotEmpty) + 1
        body.take(used).take(256)
    }
    val header: String? get() = text.lineSequence().firstOrNull()?.takeIf { style == 5 }
    val isList: Boolean get() = style in listOf(2, 4, 5)
    fun responseText(index: Int, input: String) = if (style == 1 || style == 3) input
    else if (isList) items.getOrNull(index)?.substringBefore('\t')?.let(::stripColors).orEmpty() else ""

    companion object {
        // Removes {RRGGBB} and {AARRGGBB} color tags
        fun stripColors(value: String): String = buildString {
            var i = 0
            while (i < value.length) {
                if (value[i] == '{') {
                    var j = i + 1
                    // Reads at most 8 hex digits after the brace. "{FF0000}Red" has 6 digits and a
                    // closing brace, so it becomes "Red". "{12345}" stays as it is.
                    while (j < value.length && j - i <= 8 && value[j].isHex()) j++
                    if (j - i - 1 in listOf(6, 8) && j < value.length && value[j] == '}') { i = j + 1; continue }
                }
                append(value[i++])
            }
        }
        private fun Char.isHex() = this in '0'..'9' || this in 'a'..'f' || this in 'A'..'F'
    }
}
