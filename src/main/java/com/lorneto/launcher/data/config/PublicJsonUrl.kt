/*
 * Normalizes public HTTPS file URLs: direct turns Dropbox share links into downloads, fresh builds
 * on direct and adds a revision parameter for Dropbox hosts, and redirect resolves a Location
 * header against the current URL. All three reject non-HTTPS results through require.
 */
package com.lorneto.launcher.data.config

import com.lorneto.launcher.data.model.ManifestValidator
import java.net.URI
import java.net.URL
import java.net.URLDecoder

object PublicJsonUrl {
    fun redirect(current: String, location: String): String = URL(URL(current), location.trim()).toExternalForm().substringBefore('#').also {
        require(ManifestValidator.isHttps(it)) { "Expected an HTTPS redirect" }
    }

    // Appends the revision to Dropbox links so a stale cached copy is not served.
    fun fresh(value: String, revision: Long): String {
        val base = direct(value)
        // Non-Dropbox hosts come back without a revision.
        if (URI(base).host.lowercase() !in setOf("dropbox.com", "www.dropbox.com", "dl.dropboxusercontent.com")) return base
        val path = base.substringBefore('?')
        // Any earlier _yankyzz pair is removed, so repeated calls keep only the newest revision.
        val query = URI(base).rawQuery.orEmpty().split('&').filter { it.isNotBlank() && it.substringBefore('=') != "_yankyzz" } + "_yankyzz=$revision"
        return "$path?${query.joinToString("&")}"
    }

    // Rewrites Dropbox share links into direct download links; other HTTPS URLs pass through.
    fun direct(value: String): String {
        val http = value.trim()
        require(ManifestValidator.isHttps(http)) { "Expected a public HTTPS file URL" }
        val uri = URI(http)
        if (uri.host.lowercase() !in setOf("dropbox.com", "www.dropbox.com")) return http
        // Names are URL-decoded before matching, so every dl or raw pair is replaced by one dl=1;
        // ?dl=0 becomes ?dl=1.
        val query = uri.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() &&
            URLDecoder.decode(it.substringBefore('='), "UTF-8") !in setOf("dl", "raw") } + "dl=1"
        return "${http.substringBefore('?')}?${query.joinToString("&")}"
    }
}
