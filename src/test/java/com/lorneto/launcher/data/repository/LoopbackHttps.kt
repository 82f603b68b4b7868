/*
 * Runs a local HTTPS server for tests and points every HttpsURLConnection in the JVM at it.
 * Construction has the JDK's keytool write a keypair to a temporary PKCS12 file and loads that
 * file into memory. It builds one SSLContext whose key and trust managers both come from that
 * store, starts the server and installs the context's socket factory as the default. close() stops
 * the server and restores the factory captured at construction. Because each instance restores
 * what it found, nested instances must be closed in the reverse order of creation.
 */
package com.lorneto.launcher.data.repository

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.KeyStore
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/**
 * An HTTPS server on 127.0.0.1 that serves fixed bodies by path, with a throwaway self-signed
 * certificate (made by the JDK's keytool) that HttpsURLConnection trusts until close().
 */
class LoopbackHttps(routes: Map<String, String>) : Closeable {
    private val previousFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
    private val server: HttpsServer
    val base: String

    init {
        val password = "loopback".toCharArray()
        val store = File(Files.createTempDirectory("loopback-https").toFile(), "key.p12")
        val keytool = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-keyalg", "RSA",
            "-keysize", "2048", "-alias", "loopback", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
            "-validity", "1", "-storetype", "PKCS12", "-keystore", store.path,
            "-storepass", String(password), "-keypass", String(password),
        ).redirectErrorStream(true).start()
        // waitFor returns false after 60 seconds, and && then skips exitValue(), which throws on a
        // process that is still running. A timeout or a non-zero exit makes check throw
        // IllegalStateException.
        check(keytool.waitFor(60, TimeUnit.SECONDS) && keytool.exitValue() == 0)
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, password) } }
        // The key material now lives only in the in-memory KeyStore, so the temporary directory
        // can go.
        store.parentFile.deleteRecursively()
        val ssl = SSLContext.getInstance("TLS").apply {
            init(
                KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }.keyManagers,
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }.trustManagers,
                null,
            )
        }
        // Port 0 lets the system choose a free port, which base reads back. A backlog of 0 asks
        // for the system default.
        server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        // One context on / receives every request, and the body is looked up by the exact path. A
        // path missing from routes gets a 404 with length -1, meaning no body.
        server.createContext("/") { exchange ->
            val body = routes[exchange.requestURI.path]?.toByteArray()
            if (body == null) {
                exchange.sendResponseHeaders(404, -1)
            } else {
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            exchange.close()
        }
        server.start()
        // Set only after the server has started. From here on it affects every HttpsURLConnection
        // in the process until close().
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.socketFactory)
        base = "https://127.0.0.1:${server.address.port}"
    }

    override fun close() {
        server.stop(0)
        HttpsURLConnection.setDefaultSSLSocketFactory(previousFactory)
    }
}
