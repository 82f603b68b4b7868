/*
 * Checks that a runtime URL uses https, has no user info or fragment, uses port 443 or the
 * default, and names an allowed host, or else rejects it with TRANSPORT.
 */
package com.lorneto.launcher.runtime

import java.net.URI
import java.util.Locale

object RuntimeUrlPolicy {
    fun check(url: String) {
        val location = runCatching { URI(url) }.getOrNull() ?: reject(RuntimeReason.TRANSPORT)
        val host = location.host?.lowercase(Locale.ROOT) ?: reject(RuntimeReason.TRANSPORT)
        val exact = host in setOf("dropbox.com", "www.dropbox.com", "dl.dropbox.com", "dl.dropboxusercontent.com")
        val allowed = exact || host.endsWith(".dropboxusercontent.com")
        if (location.scheme != "https" || location.rawUserInfo != null || location.rawFragment != null ||
            location.port !in setOf(-1, 443) || !allowed
        ) reject(RuntimeReason.TRANSPORT)
    }
}
