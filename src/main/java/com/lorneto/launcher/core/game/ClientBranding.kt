/*
 * Replaces legacy brand marks in client text with the launcher's branding.
 */
package com.lorneto.launcher.core.game

object ClientBranding {
    private val legacyClientUrl = Regex("blackrussia\\.(online|ru)|norvavex\\.games", RegexOption.IGNORE_CASE)
    private val connectionMessage = Regex(
        "(?:соединение\\s+с|connecting\\s+to)\\s+(?:black[ _]?russia|norvavex)\\b",
        RegexOption.IGNORE_CASE,
    )
    private val legacyMark = Regex("black[ _]?russia|norvavex", RegexOption.IGNORE_CASE)

    const val CONNECTION = "Соединение с клиентом NORTHWIND STUDIO"

    /**
     * URLs and connection phrases go first, because replacing the bare mark first would stop both
     * patterns from matching.
     */
    fun text(value: String): String = value
        .replace(legacyClientUrl, "northwind.example")
        .replace(connectionMessage, CONNECTION)
        .replace(legacyMark, "Northwind Online")
}
