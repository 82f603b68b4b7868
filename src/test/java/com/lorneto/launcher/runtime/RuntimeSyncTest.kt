/*
 * Tests the runtime sync check under Robolectric. A local HTTP server serves a document whose
 * signature does not verify against the pinned key, and the test confirms that RuntimeSyncManager
 * reports BAD_SIGNATURE and that RuntimeLicensedLauncher blocks or forwards the launch according
 * to the enforcement flag. It then feeds malformed inputs to RuntimeDocumentVerifier, RuntimeJson
 * and RuntimeUrlPolicy, and covers the sealed file cache, the bounded reader and the manager's
 * offline, broken-cache and error paths. The helpers below let each case swap a single dependency.
 */
package com.lorneto.launcher.runtime

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.lorneto.launcher.core.game.GameLaunchRequest
import com.lorneto.launcher.core.game.GameLaunchResult
import com.lorneto.launcher.core.game.GameLauncher
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URL
import java.security.MessageDigest
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RuntimeSyncTest {
    /**
     * The build's public key is decoded once and shared by every verifier here, so the fixed
     * 64-byte signature from document() never matches it.
     */
    private val pinned = Base64.getDecoder().decode(RuntimeSyncBuild.PUBLIC_KEY_BASE64)

    /** A well-formed document whose signature is 64 bytes that no key of ours produced. */
    private fun document(signature: String = Base64.getEncoder().encodeToString(ByteArray(64) { 7 }), extra: String = "") =
        """{"schema":1,"project":"yankyzz","enabled":true,"version":3,"issued_at":"2026-12-16T00:00:00Z",""" +
            """"expires_at":"2026-12-16T12:00:00Z","message":"","contact_url":"",$extra"signature":"$signature"}"""

    /**
     * An in-memory cache: save replaces the record, and when broken is true load throws
     * IOException so the manager's CACHE path can be reached.
     */
    private class MemoryCache(var record: RuntimeRecord? = null, val broken: Boolean = false) : RuntimeVerifiedCache {
        override fun load(): RuntimeRecord? = if (broken) throw IOException("broken") else record
        override fun save(record: RuntimeRecord) { this.record = record }
    }

    /**
     * Counts delegated launches and always answers Started, so calls shows whether the wrapper let
     * the launch through.
     */
    private class RecordingLauncher : GameLauncher {
        var calls = 0
        override suspend fun launch(request: GameLaunchRequest): GameLaunchResult { calls++; return GameLaunchResult.Started }
    }

    /**
     * A new RuntimeClock is built on each call, with a constant first value and the current
     * System.nanoTime reading in milliseconds as the second.
     */
    private val clock = { RuntimeClock(1_797_000_000L, System.nanoTime() / 1_000_000, 1) }

    /**
     * officialApk is fixed to true, which is unlike the factory manager at the end of the first
     * test, where refresh stops with APK_SIGNATURE.
     */
    private fun manager(enforced: Boolean, fetch: RuntimeFetch, cache: RuntimeVerifiedCache = MemoryCache()) =
        RuntimeSyncManager(enforced, RuntimeDocumentVerifier(pinned), fetch, cache, clock, officialApk = { true })

    @Test
    fun documentNotSignedByPinnedKeyIsRefusedAndPlayFollowsEnforcementFlag() = runBlocking {
        val body = document().toByteArray()
        // Binding to port 0 lets the system choose a free port, and the fetch below reads that
        // port back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/runtime_sync_v2.json") { exchange ->
                exchange.sendResponseHeaders(200, body.size.toLong())
                // Closing the response body through use completes the exchange after the declared
                // number of bytes has been written.
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        // The finally block stops the server even when an assertion fails, and stop(0) waits for
        // nothing.
        try {
            val fetch = object : RuntimeFetch {
                override suspend fun read() = URL("http://127.0.0.1:${server.address.port}/runtime_sync_v2.json").readText()
            }
            val request = GameLaunchRequest("Ivan_Petrov", "127.0.0.1", 7777)
            // As built: the flag in RuntimeSyncBuild decides whether the refusal blocks play.
            val built = manager(RuntimeSyncBuild.ENFORCEMENT_ENABLED, fetch)
            assertEquals(RuntimeReason.BAD_SIGNATURE, built.refresh().reason)
            assertFalse(built.state.value.granted)
            val delegate = RecordingLauncher()
            val result = RuntimeLicensedLauncher(delegate, built).launch(request)
            // Both sides are booleans. With the flag true the launch must be Blocked and the
            // delegate is called 0 times; with it false the launch is forwarded once.
            assertEquals(RuntimeSyncBuild.ENFORCEMENT_ENABLED, result is GameLaunchResult.Blocked)
            assertEquals(if (RuntimeSyncBuild.ENFORCEMENT_ENABLED) 0 else 1, delegate.calls)
            // Enforced, the same document keeps the game from starting.
            val enforcedDelegate = RecordingLauncher()
            // Forcing enforcement to true removes the dependence on the build flag.
            val enforced = RuntimeLicensedLauncher(enforcedDelegate, manager(true, fetch)).launch(request)
            assertTrue(enforced is GameLaunchResult.Blocked)
            assertEquals(0, enforcedDelegate.calls)
        } finally {
            server.stop(0)
        }
        // The factory's own manager refuses this build's signature before anything is fetched.
        val app = ApplicationProvider.getApplicationContext<Application>()
        assertEquals(RuntimeReason.APK_SIGNATURE, RuntimeSyncFactory.create(app).refresh().reason)
    }

    @Test
    fun verifierRejectsMalformedUnsignedAndUnprovisionedDocuments() {
        // Returns null when the block completes and the reason when RuntimeRejected is thrown; any
        // other exception escapes and fails the test.
        fun reason(block: () -> Unit) = try { block(); null } catch (e: RuntimeRejected) { e.reason }
        val verifier = RuntimeDocumentVerifier(pinned)
        assertEquals(RuntimeReason.UNSIGNED, reason { verifier.verify(document(signature = "")) })
        // An unexpected field named x inserted before the signature makes the document malformed.
        assertEquals(RuntimeReason.BAD_DOCUMENT, reason { verifier.verify(document(extra = "\"x\":1,")) })
        // A fractional-seconds timestamp is refused as malformed.
        assertEquals(RuntimeReason.BAD_DOCUMENT, reason { verifier.verify(document().replace("12:00:00Z", "12:00:00.5Z")) })
        // Moving expires_at two days later also makes the document malformed rather than badly
        // signed.
        assertEquals(RuntimeReason.BAD_DOCUMENT, reason { verifier.verify(document().replace("2026-12-16T12", "2026-12-18T12")) })
        // A signature that is present but short reaches verification and fails as BAD_SIGNATURE.
        assertEquals(RuntimeReason.BAD_SIGNATURE, reason { verifier.verify(document(signature = "AAAA")) })
        assertEquals(RuntimeReason.UNPROVISIONED, reason { RuntimeDocumentVerifier(ByteArray(0)).verify(document()) })
        // The parser itself refuses a repeated key.
        assertEquals(RuntimeReason.BAD_DOCUMENT, reason { RuntimeJson.parse("""{"a":1,"a":2}""") })
        // The HTTPS fetch admits only the named hosts over https.
        assertEquals(RuntimeReason.TRANSPORT, reason { RuntimeUrlPolicy.check("http://127.0.0.1:8080/runtime_sync_v2.json") })
        // A host that only begins with the allowed name is refused.
        assertEquals(RuntimeReason.TRANSPORT, reason { RuntimeUrlPolicy.check("https://dropbox.com.evil.example/x") })
        // The exact allowed host over https passes, so the helper returns null.
        assertEquals(null, reason { RuntimeUrlPolicy.check("https://dl.dropboxusercontent.com/x") })
    }

    @Test
    fun cacheSealAndManagerFallbacks() = runBlocking {
        // The sealed cache refuses a payload whose MAC no longer matches.
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The seal is a SHA-256 digest of the payload, so the same bytes always give the same MAC.
        val cache = RuntimeAndroidCache(app, seal = { MessageDigest.getInstance("SHA-256").digest(it) })
        val record = RuntimeRecord(document(), 3, "d", RuntimeClock(1, 2, 3))
        cache.save(record)
        assertEquals(record, cache.load())
        val file = java.io.File(app.noBackupFilesDir, "runtime-security/verified.json")
        // The payload is stored as an escaped JSON string inside the file. This edit changes
        // version 3 to 4 without recomputing the seal.
        file.writeText(file.readText().replace("\\\"version\\\":3", "\\\"version\\\":4"))
        // The cast makes the test fail if load throws anything other than RuntimeRejected.
        assertEquals(RuntimeReason.CACHE, runCatching { cache.load() }.exceptionOrNull().let { (it as RuntimeRejected).reason })
        // Bounded reads return one byte past the limit so callers can see the overflow.
        assertEquals(5, runtimeReadBounded(ByteArrayInputStream(ByteArray(100)), 4).size)
        // Offline: without a record the network is blamed; a broken cache denies with CACHE.
        var reads = 0
        // Every read is counted and throws IOException, which simulates having no network.
        val offline = object : RuntimeFetch { override suspend fun read(): String { reads++; throw IOException("offline") } }
        val fresh = manager(true, offline)
        // With an empty cache and a failing fetch, refresh reports NETWORK.
        assertEquals(RuntimeReason.NETWORK, fresh.refresh().reason)
        // A second unforced check within ten seconds on the same boot makes no request.
        fresh.authorizePlay()
        // The count stays at 1, which shows that authorizePlay reused the recent result instead of
        // fetching again.
        assertEquals(1, reads)
        // A cache whose load throws gives CACHE, even though the fetch fails too.
        assertEquals(RuntimeReason.CACHE, manager(true, offline, MemoryCache(broken = true)).refresh().reason)
        // A UI error is shown on the state but grants nothing.
        fresh.markError("x")
        assertEquals("x", fresh.state.value.message)
        // markError only sets the message, and the state still blocks play.
        assertTrue(fresh.state.value.blocksPlay)
    }
}
