/*
 * Builds a length-capped, sanitized crash report from a throwable and its cause chain, and later
 * checks whether a saved report belongs to a session or process exit. The header line written by
 * create is parsed back by one anchored regex, so the two must change together.
 */
package com.lorneto.launcher.core.game

import java.util.IdentityHashMap

object JavaCrashReport {
    const val FILE_NAME = "game-java.latest.log"
    const val MAX_BYTES = 32 * 1024

    private const val MAX_CAUSES = 8
    private const val MAX_FRAMES = 96
    /**
     * Anchored with \A, so the header must be the report's very first line.
     */
    private val header = Regex("""\AJava crash timestamp=(\d+) sessionStarted=(\d+) pid=(\d+) threadId=(\d+)\n""")

    fun create(
        error: Throwable,
        timestamp: Long,
        sessionStarted: Long,
        pid: Int,
        threadId: Long,
        build: String,
    ): String = buildString {
        appendLine("Java crash timestamp=$timestamp sessionStarted=$sessionStarted pid=$pid threadId=$threadId")
        appendLine("Build=${build.codeName()}")
        // Keyed by reference identity, so a chain that loops back to an earlier throwable is
        // caught even if equals is overridden.
        val seen = IdentityHashMap<Throwable, Boolean>()
        var current: Throwable? = error
        var causeIndex = 0
        while (current != null && causeIndex < MAX_CAUSES && length < MAX_BYTES) {
            if (seen.put(current, true) != null) {
                appendLine("[cause cycle]")
                break
            }
            if (causeIndex > 0) append("Caused by: ")
            appendLine(current.javaClass.name.codeName())
            current.stackTrace.take(MAX_FRAMES).forEach { frame ->
                if (length >= MAX_BYTES - 1024) return@forEach
                append("    at ")
                append(frame.className.codeName())
                append('.')
                append(frame.methodName.codeName())
                append('(')
                if (frame.isNativeMethod) {
                    append("Native Method")
                } else {
                    append((frame.fileName ?: "Unknown Source").codeName())
                    if (frame.lineNumber >= 0) {
                        append(':')
                        append(frame.lineNumber)
                    }
                }
                appendLine(")")
            }
            if (current.stackTrace.size > MAX_FRAMES) appendLine("[frames truncated]")
            current = current.cause
            causeIndex++
        }
        // Marks truncation only when the cause cap, not the length cap, ended the loop with causes
        // left.
        if (current != null && causeIndex == MAX_CAUSES) appendLine("[causes truncated]")
        }.take(MAX_BYTES)

    fun matchesExit(report: String, sessionStarted: Long, pid: Int, exitTimestamp: Long): Boolean {
        val match = header.find(report) ?: return false
        val timestamp = match.groupValues[1].toLongOrNull() ?: return false
        // Session start and pid must match, and the crash timestamp must fall between session
        // start and exit inclusive; a sessionStarted of zero or less never matches.
        return sessionStarted > 0 &&
            match.groupValues[2].toLongOrNull() == sessionStarted &&
            match.groupValues[3].toIntOrNull() == pid &&
            sessionStarted <= timestamp &&
            timestamp <= exitTimestamp
    }

    fun belongsToSession(report: String, sessionStarted: Long): Boolean = sessionStarted > 0 &&
        header.find(report)?.groupValues?.get(2)?.toLongOrNull() == sessionStarted

    /**
     * Keeps at most 240 characters and turns anything outside letters, digits and ._$<>/- into
     * '_', so "a b" becomes "a_b".
     */
    private fun String.codeName(): String = take(240).map { character ->
        when {
            character in 'a'..'z' || character in 'A'..'Z' || character in '0'..'9' || character in "._$<>/-" -> character
            else -> '_'
        }
    }.joinToString("")
}
