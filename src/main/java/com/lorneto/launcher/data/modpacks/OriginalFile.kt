/*
 * Describes one file by path, existence, size and SHA-256, and serializes all four fields to JSON.
 */
package com.lorneto.launcher.data.modpacks

import org.json.JSONObject

data class OriginalFile(val path: String, val existed: Boolean, val size: Long = 0, val sha256: String = "") {
    fun encode(): JSONObject = JSONObject().put("path", path).put("existed", existed).put("size", size).put("sha256", sha256)
}
