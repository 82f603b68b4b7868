/*
 * Checks how CacheManifestRepository.load picks its source. It tries the CDN hash.json with ETag
 * revalidation, then the last saved copy once the server is gone, then the list bundled in the app
 * after the saved copy is deleted. Each result names its source, and the offline copy comes with a
 * warning. A plan built from the manifest gets a 64-digit hex revision and survives encode and
 * decode. The second test lists manifests the parser rejects and the path rules for modpack files.
 */
package com.lorneto.launcher.data.cache

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.lorneto.launcher.data.cache.LoopbackHttps.Companion.reply
import com.lorneto.launcher.data.modpacks.ModpackPaths
import com.lorneto.launcher.data.storage.GameStorageManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CacheManifestRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Three entries; gui.bpc has no hash field and is still accepted.
     */
    private val hash = """[
        {"name":"common.bpc","path":"files/","size":3,"hash":"891568578","date":1},
        {"name":"gui.bpc","path":"files/","size":2,"date":1},
        {"name":"a.btx","path":"files/textures/","size":5,"hash":"0","date":2}]"""

    @Test
    fun loadsHashJsonWithEtagThenFallsBackToSavedCopyAndBundledListAndMakesAPlan() = runBlocking {
        val repository = CacheManifestRepository(context)
        val validators = mutableListOf<String?>()
        // Local HTTPS server that records each If-None-Match header and answers 304 once the
        // client sends back the ETag it was given.
        val server = LoopbackHttps { exchange ->
            val sent = exchange.requestHeaders.getFirst("If-None-Match")
            validators += sent
            if (sent == "\"v1\"") exchange.reply(304) else exchange.reply(200, hash.toByteArray(), "ETag" to "\"v1\"")
        }
        server.use {
            val first = repository.load(server.base)
            assertEquals("CDN / hash.json", first.source)
            assertNull(first.warning)
            assertEquals(3, first.manifest.entries.size)
            // The second load sends the saved ETag, and the 304 reuses the stored list, which the
            // source notes.
            assertEquals("CDN / hash.json (304)", repository.load(server.base).source)
            assertEquals(listOf(null, "\"v1\""), validators)
        }
        // After use closes the server, loading the same base falls back to the last saved list
        // with a warning.
        val offline = repository.load(server.base)
        assertEquals("Последний полученный список", offline.source)
        assertNotNull(offline.warning)

        val plan = CachePlan.create(offline.manifest, TextureVariant.ETC2)
        // The revision is 64 lowercase hex digits, the length of a SHA-256 hex string.
        assertTrue(plan.revision.matches(Regex("[0-9a-f]{64}")))
        assertEquals(plan, CachePlan.decode(plan.encode()))

        GameStorageManager(context).cacheManifestFile.delete()
        // An empty base with no saved copy falls back to the list shipped with the app.
        val bundled = repository.load("")
        assertEquals("Встроенный список", bundled.source)
        assertTrue(bundled.manifest.entries.map { it.relativePath }.containsAll(listOf("files/common.bpc", "files/gui.bpc")))
    }

    @Test
    fun manifestAndModpackPathRules() {
        val one = """[{"name":"gui.bpc","path":"files/","size":2,"date":1}]"""
        // A leading byte-order mark is skipped.
        assertEquals(1, CacheManifestParser.parse("\uFEFF" + one).entries.size)
        // Each variant breaks one rule: a parent segment, a path outside files/, a space in the
        // name, a zero size, a duplicated entry.
        listOf(
            one.replace("files/", "files/../"),
            one.replace("files/", "other/"),
            one.replace("gui.bpc", "gui bpc"),
            one.replace("\"size\":2", "\"size\":0"),
            "[" + one.trim('[', ']') + "," + one.trim('[', ']') + "]",
        ).forEach { bad -> assertTrue(bad, runCatching { CacheManifestParser.parse(bad) }.isFailure) }

        // Textures, audio and numbered db parts are allowed, but not .bpc files, hidden names,
        // parent segments or unknown extensions.
        assertTrue(ModpackPaths.allowed("files/textures/cars/car.btx"))
        assertTrue(ModpackPaths.allowed("files/audio/samples/horn.ogg"))
        assertTrue(ModpackPaths.allowed("files/textures/db/part.001"))
        assertFalse(ModpackPaths.allowed("files/common.bpc"))
        assertFalse(ModpackPaths.allowed("files/mesh/.hidden.dff"))
        assertFalse(ModpackPaths.allowed("files/mesh/../gui.dff"))
        assertFalse(ModpackPaths.allowed("files/mesh/car.exe"))
    }
}
