/*
 * Fetches the CDN's hash.json manifest over HTTPS and stores it with a record of its URL, SHA-256
 * digest and ETag, so the next request can be conditional. load first reads the saved copy, which
 * serves as the fallback on any failure; when no parseable copy is saved, the bundled asset copy
 * is used, always with a warning reason. A bodyless response is accepted as "unchanged" only when
 * a validator was sent and the server's ETag does not contradict it; otherwise one unconditional
 * retry is made. validatedBase gates every URL built from the base.
 */
package com.lorneto.launcher.data.cache

import android.content.Context
import android.content.res.AssetManager
import com.lorneto.launcher.core.game.Client1621Contract
import com.lorneto.launcher.core.seasons.ServerSeasonClock
import com.lorneto.launcher.data.remote.HttpsJsonSource
import com.lorneto.launcher.data.remote.JsonResponse
import com.lorneto.launcher.data.storage.GameStorageManager
import com.lorneto.launcher.data.storage.SafePathValidator
import java.io.File
import java.io.IOException
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class CacheManifestRepository(
    context: Context,
    private val fetch: suspend (String, String?) -> JsonResponse = { url, tag -> HttpsJsonSource.readResponse(url, tag) }
) {
    private val seasonClock = ServerSeasonClock(context)
    private val assets: AssetManager = context.applicationContext.assets
    private val storage = GameStorageManager(context)
    // The ETag record lives beside the cached manifest, in the same directory.
    private val validation = File(storage.cacheManifestFile.parentFile, "hash-http-validation.json")

    fun fileUrl(base: String, entry: CacheEntry): URL {
        // The entry path must start with "files/", and its relative path must pass the safety
        // check and use only letters, digits, '.', '_', '/' and '-'.
        require(entry.path.startsWith("files/") && SafePathValidator.isSafeRelative(entry.relativePath) && entry.relativePath.matches(Regex("[A-Za-z0-9._/-]+"))) { "Unsafe cache URL path" }
        return URL(validatedBase(base) + entry.relativePath)
    }
    // Returns lowercase hex, always 64 characters, over the UTF-8 bytes.
    private fun digest(text: String) = java.security.MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    // Throws when any required path is missing, so load handles an incomplete manifest the same
    // way as a malformed one.
    private fun parse(text: String) = CacheManifestParser.parse(text).also { require(it.entries.map { e -> e.relativePath }.containsAll(Client1621Contract.requiredPaths)) }

    suspend fun load(base: String, force: Boolean = false): LoadedCacheManifest = withContext(Dispatchers.IO) {
        // An unreadable file or unparseable text leaves saved null, which disables the conditional
        // request below.
        val previousText = runCatching { storage.readAtomic(storage.cacheManifestFile) }.getOrNull()
        val saved = previousText?.let { runCatching { parse(it) }.getOrNull() }
        if (base.isBlank()) return@withContext offlineManifest(saved, "Адрес CDN не задан.")
        try {
            val url = validatedBase(base) + "hash.json"
            val meta = runCatching { JSONObject(storage.readAtomic(validation)) }.getOrNull()
            val etag = meta?.optString("etag")
            // The stored ETag is sent only while it still describes the saved manifest.
            val validator = etag?.takeIf {
                // Matching the digest ties the ETag to the exact saved text; if the saved file
                // changes, no validator is sent. The length limit and the CR/LF check keep the
                // value usable as a header.
                !force && saved != null && previousText != null && it.length in 1..512 && it.none { ch -> ch == '\r' || ch == '\n' } &&
                    meta.optString("url") == url && meta.optString("digest") == digest(previousText)
            }
            // The timestamp makes each forced URL distinct, and force also suppresses the
            // validator.
            val requestUrl = if (force) "$url?_yankyzz=${System.currentTimeMillis()}" else url
            var response = fetch(requestUrl, validator)
            if (response.body == null) {
                // For example, with validator "abc", a reply ETag of null or "abc" reuses the
                // saved manifest, while "xyz" triggers the unconditional refetch.
                if (validator != null && saved != null && (response.etag == null || response.etag == validator)) {
                    seasonClock.accept(response.serverTimeMillis)
                    return@withContext LoadedCacheManifest(saved, "CDN / hash.json (304)")
                }
                response = fetch("$url?_yankyzz=${System.currentTimeMillis()}", null)
            }
            val text = response.body ?: throw IOException("HTTP 304 без проверенной локальной копии")
            // A leading BOM and whitespace are skipped before checking for markup.
            if (text.removePrefix("\uFEFF").trimStart().startsWith("<")) throw IOException("CDN вернул HTML вместо hash.json")
            val manifest = parse(text)
            // The manifest is written before its validation record. An interruption between the
            // two leaves a digest mismatch, so the next load sends no validator.
            seasonClock.accept(response.serverTimeMillis)
            storage.writeAtomic(storage.cacheManifestFile, text)
            storage.writeAtomic(validation, JSONObject().put("url", url).put("digest", digest(text)).put("etag", response.etag ?: "").toString())
            LoadedCacheManifest(manifest, "CDN / hash.json")
        } catch (error: CancellationException) {
            // Rethrown so that cancellation is not turned into an offline fallback.
            throw error
        } catch (error: Exception) {
            val reason = when {
                // Messages starting with "HTTP " are shown as-is, cut to 60 characters.
                error.message?.startsWith("HTTP ") == true -> error.message!!.take(60)
                error.message == "CDN вернул HTML вместо hash.json" -> error.message!!
                error is IOException -> "Не удалось получить hash.json по сети"
                else -> "CDN вернул неполный или некорректный hash.json"
            }
            offlineManifest(saved, reason)
        }
    }

    suspend fun savePlan(plan: CachePlan) {
        withContext(Dispatchers.IO) { storage.writeAtomic(storage.cachePlanFile, plan.encode()) }
    }

    private fun readLocal(): CacheManifest = assets.open("config/hash.json").bufferedReader().use { CacheManifestParser.parse(it.readText()) }

    private fun offlineManifest(saved: CacheManifest?, reason: String): LoadedCacheManifest = LoadedCacheManifest(
        saved ?: readLocal(),
        if (saved != null) "Последний полученный список" else "Встроенный список",
        "Свежесть кеша не подтверждена. $reason"
    )

    companion object {
        fun validatedBase(base: String): String {
            val url = URL(base.trim())
            // Requires HTTPS, a host, no user info, query or fragment, no '%' or ".." in the path,
            // and a trailing slash, so appended file names stay inside that directory.
            require(url.protocol == "https" && !url.host.isNullOrBlank() && url.toURI().userInfo == null &&
                url.query == null && url.ref == null && !url.path.contains('%') && !url.path.contains("..") &&
                url.path.endsWith('/')) { "cacheBaseUrl must be an HTTPS directory ending in /" }
            return url.toExternalForm()
        }
    }
}
