/*
 * Builds and keeps one launcher configuration bundle by layering a remote launcher config, a
 * server list and a news feed, all fetched over HTTPS, on top of a local fallback bundle. load()
 * builds the bundle once through loadInitial and stores it in loaded. refreshServers and
 * refreshNews fetch again and swap their part into that stored bundle. A failed fetch leaves a
 * user-facing message in serversError or newsError. It falls back to the disk feed cache only
 * during the first load, and otherwise keeps the previous data.
 */
package com.lorneto.launcher.data.repository

import com.lorneto.launcher.data.config.JsonConfigParser
import com.lorneto.launcher.data.config.OwnerContentSources
import com.lorneto.launcher.data.model.ConfigBundle
import com.lorneto.launcher.data.model.ConfigSource
import com.lorneto.launcher.data.model.LauncherManifest
import com.lorneto.launcher.data.model.NewsItem
import com.lorneto.launcher.data.model.ServerDefinition
import com.lorneto.launcher.data.remote.HttpsJsonSource
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * When ownerSources is set, its news and servers urls replace those of the remote config, even
 * when they are null.
 */
class CdnConfigRepository(
    private val localFallback: ConfigRepository,
    private val parser: JsonConfigParser = JsonConfigParser(),
    private val readJson: suspend (String) -> String = { HttpsJsonSource.read(it, 2_097_152) },
    private val ownerSources: OwnerContentSources? = null,
    private val feedCache: OwnerFeedCache? = null,
) : ConfigRepository, NewsRepository, ManifestRepository {

    @Volatile
    override var newsError: String? = null
        private set
    @Volatile
    private var serversError: String? = null
    @Volatile
    private var loaded: ConfigBundle? = null
    // contentMutex guards loaded. The two feed mutexes keep refreshes of the same feed from
    // overlapping, and the network read runs outside contentMutex so load() is not blocked by it.
    private val contentMutex = Mutex()
    private val newsMutex = Mutex()
    private val serversMutex = Mutex()

    // Concurrent first callers wait here and share one bundle. If loadInitial throws, loaded stays
    // null and the next call tries again.
    override suspend fun load(): ConfigBundle = contentMutex.withLock {
        loaded ?: loadInitial().also { loaded = it }
    }

    private suspend fun loadInitial(): ConfigBundle = coroutineScope {
        val fallback = localFallback.load()
        val remoteConfigJson = readOrNull("https://cdn.launcher.example/client/launcher.json")
        // The remote body counts only if it parses as a JSON object and the parser accepts it.
        // Otherwise the fallback launcher config is used.
        val remoteConfig = remoteConfigJson?.let {
            runCatching {
                JSONObject(it)
                parser.parseLauncher(it)
            }.getOrNull()
        } ?: fallback.launcher
        val newsUrl = if (ownerSources != null) ownerSources.newsUrl else remoteConfig.newsUrl
        val serversUrl = if (ownerSources != null) ownerSources.serversUrl else remoteConfig.serversUrl
        val sborkaUrl = ownerSources?.sborkaUrl ?: remoteConfig.modpacksCatalogUrl
        // Servers and news are fetched concurrently, and both may fall back to the disk cache.
        val serversDeferred = async { readServers(serversUrl, useDiskCache = true) }
        val newsDeferred = async { readNews(newsUrl, useDiskCache = true) }
        val serversEnvelope = serversDeferred.await()
        // The manifest and cache urls are fixed whatever the remote config says. Null feed urls
        // become empty strings, which the refresh methods treat as unset through isNullOrBlank.
        val launcher = remoteConfig.copy(
            manifestUrl = "https://cdn.launcher.example/client/manifest.json",
            cacheBaseUrl = "https://cdn.launcher.example/",
            newsUrl = newsUrl.orEmpty(),
            serversUrl = serversUrl.orEmpty(),
            modpacksCatalogUrl = sborkaUrl,
        )
        // The source is HTTPS only for a fresh network read. A disk-cache hit returns servers but
        // leaves serversError set, so the fallback source is kept.
        fallback.copy(
            launcher = launcher,
            servers = serversEnvelope ?: fallback.servers,
            news = newsDeferred.await() ?: fallback.news,
            source = if (serversEnvelope != null && serversError == null) ConfigSource.HTTPS else fallback.source,
            error = serversError,
        )
    }

    // This uses no disk cache, so a failed read keeps the current servers and only updates the
    // error.
    override suspend fun refreshServers(): ConfigBundle {
        val initial = load()
        return serversMutex.withLock {
            val servers = readServers((loaded ?: initial).launcher.serversUrl.takeUnless { it.isNullOrBlank() })
            contentMutex.withLock {
                val current = loaded ?: initial
                current.copy(
                    servers = servers ?: current.servers,
                    source = if (servers != null) ConfigSource.HTTPS else current.source,
                    error = serversError,
                ).also { loaded = it }
            }
        }
    }

    override val sourceDescription: String
        get() = "CDN"

    // The remote manifest at the configured manifestUrl; a failure throws so a fallback source can answer.
    override suspend fun loadManifest(): LauncherManifest = RemoteManifestSource(parser).load(load().launcher.manifestUrl)

    override suspend fun loadNews(): List<NewsItem> = load().news

    // newsError is not copied into the bundle. Callers read it through the newsError property.
    override suspend fun refreshNews(): List<NewsItem> {
        val initial = load()
        return newsMutex.withLock {
            val news = readNews((loaded ?: initial).launcher.newsUrl.takeUnless { it.isNullOrBlank() })
            contentMutex.withLock {
                val current = loaded ?: initial
                (news ?: current.news).also { loaded = current.copy(news = it) }
            }
        }
    }

    // Returns the parsed list, or null on failure. A successful read stores the raw JSON in
    // feedCache under url before the error is cleared.
    internal suspend fun readServers(url: String?, useDiskCache: Boolean = false): List<ServerDefinition>? {
        if (url == null) {
            serversError = "Используется встроенный список; ссылка обновления не задана."
            return null
        }
        // The try is an expression: success returns straight away, and any other exception becomes
        // error.
        val error = try {
            val json = readJson(url)
            val servers = parser.parseServersChecked(json)
            withContext(Dispatchers.IO) { feedCache?.write(url, json) }
            serversError = null
            return servers
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            e
        }
        serversError = feedError("servers.json", error)
        if (!useDiskCache) return null
        // If the cached copy fails to parse, the result is null and serversError stays as set
        // above.
        return cached(url)?.let { json -> runCatching { parser.parseServersChecked(json) }.getOrNull() }
    }

    internal suspend fun readNews(url: String?, useDiskCache: Boolean = false): List<NewsItem>? {
        if (url == null) {
            newsError = "Показана встроенная лента; ссылка обновления не задана."
            return null
        }
        // The capitalised feed name is retried with its lowercase spelling.
        val candidates = if (url == "https://cdn.launcher.example/client/News.json") {
            listOf(url, "https://cdn.launcher.example/client/news.json")
        } else {
            listOf(url)
        }
        // Only the error from the last candidate tried reaches the message.
        var lastError: Exception? = null
        for (candidate in candidates) {
            try {
                val json = readJson(candidate)
                val news = parser.parseNewsChecked(json)
                // Cached under the requested url, whichever candidate answered.
                withContext(Dispatchers.IO) { feedCache?.write(url, json) }
                newsError = null
                return news
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                lastError = e
            }
        }
        newsError = feedError("News.json", lastError)
        if (!useDiskCache) return null
        return cached(url)?.let { parser.parseNewsOrNull(it) }
    }

    private suspend fun cached(url: String): String? =
        withContext(Dispatchers.IO) { feedCache?.read(url) }

    // Parse-type failures show their own message, cut to 180 characters. Every other failure, such
    // as an I/O error, gets the generic retry text.
    private fun feedError(name: String, error: Exception?): String = if (error is IllegalArgumentException || error is JSONException) {
        "Ошибка в $name: ${error?.message?.take(180).orEmpty()}. Предыдущие данные сохранены."
    } else {
        "Не удалось обновить $name. Предыдущие данные сохранены; повторите обновление."
    }

    // Any failure other than cancellation yields null, so loadInitial falls back to the local
    // launcher config.
    private suspend fun readOrNull(url: String): String? = try {
        readJson(url)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }
}
