/*
 * Parses a JSON object into optional news, servers and sborka URLs, each rewritten through
 * PublicJsonUrl.direct.
 */
package com.lorneto.launcher.data.config

import org.json.JSONObject

data class OwnerContentSources(
    val newsUrl: String? = null,
    val serversUrl: String? = null,
    val sborkaUrl: String? = null,
) {
    companion object {
        fun parse(json: String): OwnerContentSources {
            val root = JSONObject(json)
            fun url(key: String) = root.optString(key).takeIf { it.isNotBlank() }?.let(PublicJsonUrl::direct)
            // A blank or missing key gives null; only a rejected sborkaUrl is swallowed to null,
            // while a rejected newsUrl or serversUrl makes parse throw.
            return OwnerContentSources(url("newsUrl"), url("serversUrl"), runCatching { url("sborkaUrl") }.getOrNull())
        }
    }
}
