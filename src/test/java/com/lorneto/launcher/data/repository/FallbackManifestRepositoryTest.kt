/*
 * Checks that FallbackManifestRepository answers from its primary source while a LoopbackHttps
 * server is serving a newer manifest, and from LocalManifestSource once that server is closed. The
 * primary is an anonymous ManifestRepository that fetches through RemoteManifestSource from the
 * server's URL. The repository's sourceDescription is read after each load to see which source
 * answered. The second load must follow use {}, which has stopped the server by then.
 */
package com.lorneto.launcher.data.repository

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.lorneto.launcher.core.version.VersionManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FallbackManifestRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun aNewerCdnManifestOffersAnUpdateAndTheBundledManifestAnswersWhenTheCdnFails() = runBlocking {
        // launcherVersion 11.10 is above the bundled 11.02. launcherSha256 is a 64-character
        // string, the length of a hex SHA-256 digest.
        val newer = """{"launcherVersion":"11.10","clientVersion":"1.1","cacheVersion":"1.1",
            "launcherApkUrl":"https://127.0.0.1/launcher.apk","launcherSha256":"${"a".repeat(64)}","launcherSize":1024}"""
        val https = LoopbackHttps(mapOf("/manifest.json" to newer))
        // This is an object because the URL exists only after the server has bound its port.
        val cdn = object : ManifestRepository {
            override val sourceDescription = "CDN"
            override suspend fun loadManifest() = RemoteManifestSource().load("${https.base}/manifest.json")
        }
        val repository = FallbackManifestRepository(primary = cdn, fallback = LocalManifestSource(context))

        https.use {
            val manifest = repository.loadManifest()
            assertEquals("CDN", repository.sourceDescription)
            assertTrue(VersionManager.isNewer("11.02", manifest.launcherVersion))
        }

        val bundled = repository.loadManifest()
        assertEquals("local assets", repository.sourceDescription)
        assertEquals("11.02", bundled.launcherVersion)
        // The bundled manifest equals the installed 11.02, so no update is offered.
        assertFalse(VersionManager.isNewer("11.02", bundled.launcherVersion))
    }
}
