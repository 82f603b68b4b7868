/*
 * Private JSONObject helpers read ints and booleans leniently, accepting numeric text and common
 * yes/no words before falling back to the caller's default.
 */
package com.lorneto.launcher.data.config

import org.json.JSONObject

private fun JSONObject.optIntFlexible(key: String, fallback: Int): Int {
    val text = optString(key, "")
    // Text such as "42" parses directly; otherwise optInt handles real numbers or returns
    // fallback.
    return text.toIntOrNull() ?: optInt(key, fallback)
}

private fun JSONObject.optBooleanFlexible(key: String, fallback: Boolean): Boolean {
    return when (val value = opt(key)) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> when (value.trim().lowercase()) {
            "1", "true", "yes", "on" -> true
            "0", "false", "no", "off" -> false
            else -> fallback
        }
        else -> fallback
    }
}
