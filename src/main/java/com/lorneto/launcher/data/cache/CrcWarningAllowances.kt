package com.lorneto.launcher.data.cache

import org.json.JSONArray
import org.json.JSONObject

/**
 * Files whose downloaded CRC32 differs from hash.json and were kept as a warning (crc-warnings.json).
 * An allowance holds only for the same path, size, expected CRC and actual CRC; a later record for
 * a path replaces the earlier one.
 */
class CrcWarningAllowances private constructor(private val allowed: MutableMap<String, JSONObject>) {
    fun accepts(path: String, size: Long, expected: String, actual: String): Boolean =
        allowed[path]?.let { it.optLong("size", -1L) == size && it.optString("expected") == expected && it.optString("actual") == actual } == true

    fun record(path: String, size: Long, expected: String, actual: String) {
        allowed[path] = JSONObject().put("path", path).put("size", size).put("expected", expected).put("actual", actual)
    }

    fun encode(): String = JSONArray(allowed.values).toString()

    companion object {
        // Missing or unreadable text gives no allowances.
        fun decode(text: String?): CrcWarningAllowances {
            val array = text?.let { runCatching { JSONArray(it) }.getOrNull() } ?: JSONArray()
            val allowed = LinkedHashMap<String, JSONObject>()
            for (index in 0 until array.length()) {
                array.optJSONObject(index)?.let { allowed[it.optString("path")] = it }
            }
            return CrcWarningAllowances(allowed)
        }
    }
}
