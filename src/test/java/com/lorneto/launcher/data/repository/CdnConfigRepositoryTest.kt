/*
 * Tests the fallback chain of CdnConfigRepository for the servers and news feeds: live HTTPS
 * first, then the feeds cached on disk, then the bundled assets. The reader only reaches loopback
 * URLs, so once the server is closed every fetch fails and the repository must fall back. All the
 * repositories share one OwnerFeedCache, which is what carries the first run's feeds into the
 * second.
 */
package com.lorneto.launcher.data.repository

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.lorneto.launcher.data.config.OwnerContentSources
import com.lorneto.launcher.data.model.ConfigSource
import com.lorneto.launcher.data.remote.HttpsJsonSource
import java.io.File
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CdnConfigRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * One disk cache under filesDir, shared by every repository the test builds.
     */
    private val cache = OwnerFeedCache(File(context.filesDir, "owner-feeds"))

    // Only loopback URLs are fetched; the CDN host named in the code fails like an unreachable one.
    private val loopbackOnly: suspend (String) -> String = { url ->
        if (!url.startsWith("https://127.0.0.1:")) throw IOException("offline")
        HttpsJsonSource.read(url, 2_097_152)
    }

    /**
     * Only the owner sources change between the three repositories.
     */
    private fun repository(sources: String) = CdnConfigRepository(
        localFallback = LocalAssetConfigRepository(context),
        readJson = loopbackOnly,
        ownerSources = OwnerContentSources.parse(sources),
        feedCache = cache,
    )

    @Test
    fun loadsFeedsFromTheCdnThenFromTheDiskCacheThenFromTheBundledAssets() = runBlocking {
        val servers = """{"servers":[{"key":"main","name":"Main","ip":"127.0.0.1","port":7777,"maxonline":100}]}"""
        val news = """{"news":[{"id":"n1","title":"Update","description":"Text","date":"2026-12-01"}]}"""
        // Serves the servers and news JSON at the two paths.
        val https = LoopbackHttps(mapOf("/servers.json" to servers, "/News.json" to news))
        val sources = """{"newsUrl":"${https.base}/News.json","serversUrl":"${https.base}/servers.json"}"""
        https.use {
            val online = repository(sources)
            val bundle = online.load()
            assertEquals(ConfigSource.HTTPS, bundle.source)
            assertEquals(listOf("main"), bundle.servers.map { it.key })
            assertEquals(listOf("n1"), online.loadNews().map { it.id })
            // A successful fetch leaves no news error.
            assertNull(online.newsError)
        }

        // The CDN is down: the feeds written to the disk cache are used, and the failure is reported.
        val cached = repository(sources)
        val fromCache = cached.load()
        assertEquals(listOf("main"), fromCache.servers.map { it.key })
        assertEquals(listOf("n1"), fromCache.news.map { it.id })
        assertNotNull(fromCache.error)
        assertNotNull(cached.newsError)

        // No cache for these feeds: the bundled assets answer.
        val assets = repository(sources.replace("News.json", "other-news.json").replace("servers.json", "other-servers.json")).load()
        assertEquals(ConfigSource.LOCAL_JSON, assets.source)
        assertEquals(listOf("server1"), assets.servers.map { it.key })
        assertEquals(listOf("welcome"), assets.news.map { it.id })
    }
}
