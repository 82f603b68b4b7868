/*
 * Fetches JSON over HTTPS, following redirects by hand, capping the body size, and letting
 * cancellation interrupt blocking socket I/O. read passes no validator, so it treats a 304 as an
 * error, while readResponse returns the body, the ETag and an estimate of the server's clock. A
 * side coroutine and the finally block share the live connection through an AtomicReference, and
 * either one can disconnect it.
 */
package com.lorneto.launcher.data.remote

import com.lorneto.launcher.data.config.PublicJsonUrl
import com.lorneto.launcher.data.model.ManifestValidator
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicReference
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object HttpsJsonSource {
    internal fun serverTime(connection: HttpURLConnection): Long? {
        val date = connection.getHeaderFieldDate("Date", -1L)
        val age = connection.getHeaderField("Age")?.toLongOrNull() ?: 0L
        // This is Date plus Age in epoch milliseconds. For example, a Date of 1,000,000 with an
        // Age of 30 gives 1,030,000. The result is null when Date is missing or when Age is
        // outside 0 to 604,800. A missing or non-numeric Age counts as 0.
        return (date.takeIf { it > 0 && age in 0..604_800 })?.plus(age * 1_000)
    }

    suspend fun read(url: String, maxBytes: Int = 4 * 1024 * 1024) = readResponse(url, maxBytes = maxBytes).body
        ?: throw IOException("Unexpected HTTP 304")

    suspend fun readResponse(url: String, validator: String? = null, maxBytes: Int = 4 * 1024 * 1024): JsonResponse = withContext(Dispatchers.IO) {
        coroutineScope {
            val active = AtomicReference<HttpURLConnection?>()
            // Disconnects the current connection on cancellation so blocking I/O is interrupted.
            val closer = launch(Dispatchers.IO, CoroutineStart.UNDISPATCHED) {
                // UNDISPATCHED makes it wait before the first connect. getAndSet(null) ensures
                // that only one of this block and the finally block disconnects a given
                // connection.
                try { awaitCancellation() } finally { active.getAndSet(null)?.disconnect() }
            }
            try {
                var current = PublicJsonUrl.fresh(url, System.currentTimeMillis())
                var redirects = 0
                while (true) {
                    ensureActive()
                    // This is checked again on every hop, so a redirect cannot move the request
                    // off HTTPS.
                    require(ManifestValidator.isHttps(current)) { "HTTPS required" }
                    val connection = (URL(current).openConnection() as HttpURLConnection).also(active::set)
                    connection.connectTimeout = 10_000; connection.readTimeout = 15_000
                    connection.instanceFollowRedirects = false; connection.useCaches = false
                    connection.setRequestProperty("Accept", "application/json")
                    connection.setRequestProperty("Cache-Control", "no-cache, no-store")
                    connection.setRequestProperty("Pragma", "no-cache")
                    connection.setRequestProperty("User-Agent", "YankyzzLauncher/11.02")
                    // Identity encoding keeps the counted bytes equal to the raw body length.
                    connection.setRequestProperty("Accept-Encoding", "identity")
                    // The validator is sent only on the first request and never after a redirect.
                    if (validator != null && redirects == 0) connection.setRequestProperty("If-None-Match", validator)
                    val code = connection.responseCode
                    if (code == HttpURLConnection.HTTP_NOT_MODIFIED) return@coroutineScope JsonResponse(null, connection.getHeaderField("ETag"), serverTime(connection))
                    if (code in setOf(301, 302, 303, 307, 308)) {
                        // Five redirects are allowed, and the sixth one throws.
                        if (++redirects > 5) throw IOException("Too many redirects")
                        current = PublicJsonUrl.redirect(current, connection.getHeaderField("Location") ?: throw IOException("Missing redirect"))
                        connection.disconnect(); continue
                    }
                    if (code != HttpURLConnection.HTTP_OK) throw IOException("HTTP $code")
                    val output = ByteArrayOutputStream()
                    connection.inputStream.use { input ->
                        val buffer = ByteArray(16_384)
                        while (true) {
                            // Cancellation is checked between reads. A read that is stuck on the
                            // socket is ended by the closer's disconnect instead.
                            ensureActive()
                            val count = input.read(buffer)
                            if (count < 0) break
                            // The size is checked before writing, so output never exceeds
                            // maxBytes. With the 4,194,304 default, 4,190,000 bytes already held
                            // plus a 16,384-byte read gives 4,206,384, which throws.
                            if (output.size() + count > maxBytes) throw IOException("JSON too large")
                            output.write(buffer, 0, count)
                        }
                    }
                    // The body is decoded as UTF-8 whatever charset the response declares.
                    return@coroutineScope JsonResponse(output.toString(Charsets.UTF_8.name()), connection.getHeaderField("ETag"), serverTime(connection))
                }
                // Every pass of the loop above returns or continues; this gives the block its type.
                @Suppress("UNREACHABLE_CODE")
                error("Unreachable")
            } finally {
                // This runs on every return and exception.
                active.getAndSet(null)?.disconnect()
                // Cancelling the closer lets coroutineScope finish instead of waiting forever on
                // awaitCancellation.
                closer.cancel()
            }
        }
    }
}
