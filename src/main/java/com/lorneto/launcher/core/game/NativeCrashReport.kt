/*
 * Shrinks an Android native crash tombstone into a short summary by reading it line by line.
 * Unindented lines ending in a colon switch the current section, and only a set list of lines is
 * kept: header fields, pid and signal lines, backtrace frames, build ids and register values.
 * Abort message text is replaced by a placeholder. The result is null when the input is too long
 * or shows neither a signal line nor any frame.
 */
package com.lorneto.launcher.core.game

object NativeCrashReport {
    const val MAX_BYTES = 1024 * 1024

    fun summarize(text: String): String? {
        // The limit is compared with the character count of the text.
        if (text.length > MAX_BYTES) return null
        val out = ArrayList<String>(320)
        var section = ""; var frames = 0; var signal = false
        // Register lines are also kept while no section header has been seen yet
        var initialRegisters = true
        text.lineSequence().forEach { source ->
            val line = source.trimEnd()
            // A blank line ends the section, so later indented lines are no longer matched as its
            // frames or build ids.
            if (line.isBlank()) section = ""
            else when {
                line == "backtrace:" -> { section = "backtrace"; initialRegisters = false; out += line }
                line == "build id:" -> { section = "build id"; initialRegisters = false; out += line }
                line == "registers:" -> { section = "registers"; initialRegisters = false; out += line }
                // Any other unindented heading starts a section whose lines are dropped. Header
                // fields such as "ABI: arm64" do not end in a colon, so they fall through to the
                // header match.
                !line.startsWith(' ') && line.endsWith(':') -> { section = "ignored"; initialRegisters = false }
                header.containsMatchIn(line) -> out += line.take(512)
                line.startsWith("pid:") -> out += line.take(512)
                line.startsWith("signal ") -> { signal = true; out += line.take(512) }
                line.startsWith("Abort message:") -> out += "Abort message: present (raw text omitted)"
                // At most 128 frames are kept. A line like "    #00 pc 0001a2b4  libc.so" matches:
                // four spaces, an index of two or more digits, then "pc" and 8 to 16 hex digits.
                section == "backtrace" && frame.containsMatchIn(line) && frames < 128 -> {
                    out += line.take(1024); frames++
                }
                section == "build id" && line.startsWith(' ') && buildId.containsMatchIn(line) -> out += line.take(1024)
                (section == "registers" || initialRegisters) && register.containsMatchIn(line) -> out += line.take(512)
            }
        }
        // Without a signal or a frame the text is not treated as a crash report.
        if (!signal && frames == 0) return null
        return buildString {
            append("Local native crash report (Android 8-11)\n")
            append(out.joinToString("\n"))
            append('\n')
        }
    }

    private val header = Regex("^(Tombstone maker|Crash type|Start time|Crash time|App version|API level|OS version|ABI):")

    /**
     * Four-space indent, then a register named x or r with one or two digits, or ip or sp, then 8
     * to 16 lowercase hex digits.
     */
    private val register = Regex("""^ {4}(?:x\d{1,2}|r\d{1,2}|ip|sp) +[0-9a-f]{8,16}\b""")

    private val frame = Regex("""^ {4}#\d{2,} pc [0-9a-f]{8,16} """)

    private val buildId = Regex("""\(BuildId: [0-9a-fA-F]+\)""")
}
