/*
 * Downloads a launcher manifest over HTTPS and parses it. load moves to the IO dispatcher, follows
 * up to five redirects by hand with an HTTPS check on each hop, and reads the 200 response body
 * into memory under size and time limits. The live connection sits in an AtomicReference shared
 * with a companion coroutine that disconnects it on cancellation. The finally block clears that
 * reference and cancels the companion so the scope can end.
 */
package com.lorneto.launcher.data.repository

import com.lorneto.launcher.data.config.JsonConfigParser
import com.lorneto.launcher.data.model.LauncherManifest
import com.lorneto.launcher.data.model.ManifestValidator
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RemoteManifestSource(private val parser: JsonConfigParser = JsonConfigParser()) {
  suspend fun load(url: String): LauncherManifest = withContext(Dispatchers.IO) {
    require(ManifestValidator.isHttps(url))
    coroutineScope {
    val activeConnection = AtomicReference<HttpURLConnection?>()
    // Started before any connection is opened. When this scope is cancelled,
    // the active connection is disconnected so that blocked connect, redirect
    // or body-reading calls below are interrupted.
    val connectionCloser = launch(Dispatchers.IO, start = CoroutineStart.UNDISPATCHED) {
      try {
        awaitCancellation()
      } finally {
        activeConnection.getAndSet(null)?.disconnect()
      }
    }
    try {
      var currentUrl = url
      var redirectCount = 0
      val stream: InputStream
      while (true) {
        coroutineContext.ensureActive()
        require(ManifestValidator.isHttps(currentUrl))
        val candidate = URL(currentUrl).openConnection() as HttpURLConnection
        candidate.connectTimeout = 10_000
        candidate.readTimeout = 10_000
        // Redirects are followed manually so that each Location is checked for HTTPS before it is
        // requested.
        candidate.instanceFollowRedirects = false
        candidate.setRequestProperty("Accept-Encoding", "identity")
        activeConnection.set(candidate)
        // Reading responseCode sends the request and blocks, so the connection is published first,
        // letting the closer disconnect it while waiting.
        when (val status = candidate.responseCode) {
          HttpURLConnection.HTTP_MOVED_PERM,
          HttpURLConnection.HTTP_MOVED_TEMP,
          HttpURLConnection.HTTP_SEE_OTHER,
          307,
          308 -> {
            redirectCount++
            check(redirectCount <= 5) { "Too many manifest redirects" }
            val location = candidate.getHeaderField("Location") ?: error("Missing redirect")
            val next = URL(URL(currentUrl), location).toString()
            candidate.disconnect()
            // The slot is cleared only if the closer has not already taken it.
            activeConnection.compareAndSet(candidate, null)
            require(ManifestValidator.isHttps(next))
            currentUrl = next
          }
          else -> {
            require(status == HttpURLConnection.HTTP_OK)
            stream = candidate.inputStream
            break
          }
        }
      }
      val text = stream.use { input ->
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        val deadline = System.nanoTime() + 20_000_000_000L
        while (true) {
          coroutineContext.ensureActive()
          // This limits the whole body read, beyond the per-read timeout. Subtracting keeps the
          // comparison correct if nanoTime wraps.
          if (System.nanoTime() - deadline >= 0) throw IllegalArgumentException("Manifest timeout")
          val read = input.read(buffer)
          if (read < 0) break
          // The size is checked before writing, so the buffer never holds more than 4 MiB.
          require(output.size() + read <= 4 * 1024 * 1024) { "Manifest too large" }
          output.write(buffer, 0, read)
        }
        output.toString("UTF-8")
      }
      parser.parseManifestOrNull(text) ?: error("Invalid manifest")
    } finally {
      activeConnection.getAndSet(null)?.disconnect()
      // Without this, the closer would wait forever and coroutineScope would never return.
      connectionCloser.cancel()
    }
    }
  }
}
