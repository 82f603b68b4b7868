/*
 * Runs an HTTPS server on a free loopback port for tests and hands every request to the caller's
 * handler on a cached thread pool. The companion's TLS context is built once per JVM. Keytool
 * makes a key pair in a temporary PKCS12 store, and that same store supplies both the key and
 * trust managers. The context then becomes the default HttpsURLConnection socket factory, so the
 * client side accepts this server. The reply extension writes a status, the headers and an
 * optional fixed-length body.
 */
package com.lorneto.launcher.data.cache

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/**
 * Test HTTPS server on 127.0.0.1 with a throwaway self-signed certificate (made by the JDK's keytool)
 * that the JVM's HTTPS client is set to trust. Stops on close.
 */
class LoopbackHttps(private val handle: (HttpExchange) -> Unit) : AutoCloseable {
    /**
     * Close shuts this pool down with shutdownNow, which interrupts handlers that are still
     * blocked, for example on a latch.
     */
    private val threads = Executors.newCachedThreadPool()
    /**
     * Port 0 lets the system pick a free port. Reading ssl here forces the lazy key generation
     * before the first server starts.
     */
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        httpsConfigurator = HttpsConfigurator(ssl)
        // Handler exceptions are swallowed and the exchange is closed either way, so a failing
        // handler ends the response rather than the worker thread.
        createContext("/") { exchange -> exchange.use { runCatching { handle(it) } } }
        executor = threads
        start()
    }
    val base: String get() = "https://127.0.0.1:${server.address.port}/"

    override fun close() {
        server.stop(0)
        threads.shutdownNow()
    }

    companion object {
        val ssl: SSLContext by lazy {
            // The empty temp file is deleted at once so that keytool creates the store itself
            // instead of loading an existing empty file.
            val store = File.createTempFile("loopback", ".p12").apply { delete(); deleteOnExit() }
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val process = ProcessBuilder(
                keytool, "-genkeypair", "-alias", "loopback", "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=IP:127.0.0.1", "-validity", "2",
                "-keystore", store.path, "-storetype", "PKCS12", "-storepass", "loopback", "-keypass", "loopback",
            ).redirectErrorStream(true).start()
            check(process.waitFor() == 0) { process.inputStream.bufferedReader().readText() }
            val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "loopback".toCharArray()) } }
            SSLContext.getInstance("TLS").apply {
                init(
                    KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, "loopback".toCharArray()) }.keyManagers,
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }.trustManagers,
                    null,
                )
                HttpsURLConnection.setDefaultSSLSocketFactory(socketFactory)
            }
        }

        /**
         * Headers go in before sendResponseHeaders. An empty body sends length -1 and writes
         * nothing, while a 150000-byte body sends length 150000 and then the bytes.
         */
        fun HttpExchange.reply(code: Int, body: ByteArray = ByteArray(0), vararg headers: Pair<String, String>) {
            headers.forEach { (name, value) -> responseHeaders.add(name, value) }
            sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
            if (body.isNotEmpty()) responseBody.write(body)
        }
    }
}
