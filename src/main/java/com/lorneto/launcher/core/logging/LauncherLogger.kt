/*
 * Sends each message to logcat and appends it, prefixed with epoch milliseconds and a level
 * letter, to a deque; add and report both lock that deque, so threads may share one logger.
 */
package com.lorneto.launcher.core.logging

import android.util.Log

/**
 * Writes to logcat and keeps the last MAX_LINES entries in memory for the diagnostic report.
 */
class LauncherLogger {
    private val lines = ArrayDeque<String>()

    fun info(message: String) {
        Log.i(TAG, message)
        add("I", message)
    }

    fun error(message: String, throwable: Throwable? = null) {
        Log.e(TAG, message, throwable)
        // Only the throwable's class name enters the report; its message and stack trace reach
        // logcat alone.
        add("E", throwable?.let { "$message: ${it.javaClass.simpleName}" } ?: message)
    }

    fun report(): String = synchronized(lines) { lines.joinToString("\n") }

    private fun add(level: String, message: String) {
        synchronized(lines) {
            lines.addLast("${System.currentTimeMillis()} $level $message")
            while (lines.size > MAX_LINES) lines.removeFirst()
        }
    }

    private companion object {
        const val TAG = "YankyzzLauncher"
        const val MAX_LINES = 200
    }
}
