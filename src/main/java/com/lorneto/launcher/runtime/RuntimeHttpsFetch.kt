/*
 * Downloads one fixed JSON document over HTTPS and returns it as text. read wraps the redirect
 * loop in one timeout. fetchWithRedirects checks each URL against RuntimeUrlPolicy before calling
 * request. request turns an OkHttp callback into a suspending call that yields a Reply. Bodies are
 * read only on status 200, are capped at 32768 bytes by runtimeReadBounded, and must be strict
 * UTF-8.
 */
package com.lorneto.launcher.runtime

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * OkHttp transport for one fixed runtime document. Redirects are manual so
 * every target is checked; at most five requests are made per read.
 */
class RuntimeHttpsFetch(
    private val endpoint: String =
        "https://www.dropbox.com/scl/fi/FILE_ID_PLACEHOLDER/runtime_sync_v2.json?rlkey=RLKEY_PLACEHOLDER&dl=1",
    private val client: OkHttpClient =
        OkHttpClient.Builder()
            .followRedirects(false).followSslRedirects(false)
            .retryOnConnectionFailure(false)
            .connectTimeout(4, TimeUnit.SECONDS)
            .readTimeout(6, TimeUnit.SECONDS)
            .callTimeout(10, TimeUnit.SECONDS)
            .cache(null).build(),
) : RuntimeFetch {

    /** One timeout bounds the whole redirect chain. */
    override suspend fun read(): String =
        try {
            withTimeout(12_000L) { fetchWithRedirects() }
        } catch (cause: TimeoutCancellationException) {
            // Rethrows if the caller's own coroutine was cancelled, so only this method's timeout
            // becomes an IOException.
            coroutineContext.ensureActive()
            throw IOException("Runtime request timed out", cause)
        }

    private suspend fun fetchWithRedirects(): String {
        var target = endpoint
        // The starting URL gets the same policy check as every redirect target.
        RuntimeUrlPolicy.check(target)
        var response = request(target)
        var redirects = 0
        // The first request plus at most four redirects: when redirects reaches 4 at the top of
        // the loop, the read is rejected.
        while (response.status in setOf(301, 302, 303, 307, 308)) {
            if (redirects == 4) reject(RuntimeReason.TRANSPORT)
            target = runCatching {
                val location = response.location ?: reject(RuntimeReason.TRANSPORT)
                // A relative Location is resolved against the current target. A missing header or
                // bad URI syntax is caught by runCatching and rejected as TRANSPORT.
                URI(target).resolve(location).toString()
            }.getOrElse { reject(RuntimeReason.TRANSPORT) }
            redirects++
            if (redirects >= 5)
                reject(RuntimeReason.TRANSPORT)
            RuntimeUrlPolicy.check(target)
            response = request(target)
        }
        // Timeout, throttling and server errors surface as a plain IOException, apart from the
        // RuntimeReason rejections used for every other non-200 status.
        if (response.status == 408 || response.status == 429 || response.status in 500..599) {
            throw IOException("Temporary runtime service failure")
        }
        if (response.status != 200) reject(RuntimeReason.TRANSPORT)
        return response.body
    }

    /**
     * Cancellation, including from withTimeout in read, cancels the in-flight OkHttp call. The
     * isActive checks stop a late callback from resuming a finished continuation.
     */
    private suspend fun request(url: String): Reply = suspendCancellableCoroutine { continuation ->
        val call = client.newCall(
            Request.Builder().url(url)
                .header("Accept", "application/json")
                .header("Accept-Encoding", "identity")
                .header("Cache-Control", "no-cache, no-store").build(),
        )
        continuation.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                if (continuation.isActive) {
                    // TLS failures are reported as TRANSPORT rejections; other I/O errors pass
                    // through unchanged.
                    val failure = if (e is SSLException)
                        RuntimeRejected(RuntimeReason.TRANSPORT) else e
                    continuation.resumeWithException(failure)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    response.use {
                        // Only a 200 reply has its body read. Redirects and errors carry an empty
                        // body, with the Location header kept for the loop.
                        val body = if (it.code == 200) {
                            val source = it.body ?: reject(RuntimeReason.BAD_DOCUMENT)
                            // contentLength is -1 when the length is unknown, so this check passes
                            // and the bounded read enforces the cap.
                            if (source.contentLength() > 32768L)
                                reject(RuntimeReason.BAD_DOCUMENT)
                            val bytes = source.byteStream()
                                .use { stream -> runtimeReadBounded(stream, 32768) }
                            // The bounded read returns at most 32769 bytes, so a size of 32769
                            // means the document was too large.
                            if (bytes.size > 32768)
                                reject(RuntimeReason.BAD_DOCUMENT)
                            try {
                                // A strict decoder rejects invalid UTF-8 instead of replacing it
                                // with substitute characters.
                                Charsets.UTF_8.newDecoder()
                                    .onMalformedInput(CodingErrorAction.REPORT)
                                    .onUnmappableCharacter(CodingErrorAction.REPORT)
                                    .decode(ByteBuffer.wrap(bytes)).toString()
                            } catch (_: Exception) {
                                reject(RuntimeReason.BAD_DOCUMENT)
                            }
                        } else ""
                        if (continuation.isActive)
                            continuation.resume(Reply(it.code, it.header("Location"), body))
                    }
                } catch (e: Exception) {
                    if (continuation.isActive) {
                        val failure = if (e is SSLException)
                            RuntimeRejected(RuntimeReason.TRANSPORT) else e
                        continuation.resumeWithException(failure)
                    }
                }
            }
        })
    }

    internal data class Reply(val status: Int, val location: String?, val body: String)
}

/**
 * Reads at most limit + 1 bytes, so a caller sees a stream longer than limit by the size it gets.
 */
internal fun runtimeReadBounded(input: InputStream, limit: Int): ByteArray {
    val out = ByteArrayOutputStream()
    val buffer = ByteArray(8192)
    while (out.size() <= limit) {
        // Each read asks for no more than limit + 1 bytes in total. With limit 32768, after four
        // full 8192-byte reads only 1 more byte is requested.
        val count = input.read(buffer, 0, minOf(buffer.size, limit + 1 - out.size()))
        if (count < 0) break
        out.write(buffer, 0, count)
    }
    return out.toByteArray()
}
