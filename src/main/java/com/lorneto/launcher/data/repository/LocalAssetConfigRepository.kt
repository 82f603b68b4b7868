/*
 * Reads five config files from the app's assets on the IO dispatcher and merges them into one
 * ConfigBundle. Any file that is missing, unreadable or parses to nothing is replaced by a default
 * object or by FallbackConfig. Servers come from servers.json first, then servers.cfg, then the
 * fallback, and that choice also sets the bundle's source and error. loadNews and loadManifest
 * each run the full load.
 */
package com.lorneto.launcher.data.repository

import android.content.Context
import com.lorneto.launcher.data.config.CfgConfigParser
import com.lorneto.launcher.data.config.JsonConfigParser
import com.lorneto.launcher.data.model.ConfigBundle
import com.lorneto.launcher.data.model.ConfigSource
import com.lorneto.launcher.data.model.LauncherConfig
import com.lorneto.launcher.data.model.LauncherManifest
import com.lorneto.launcher.data.model.NewsItem
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LocalAssetConfigRepository(
    context: Context,
    private val jsonParser: JsonConfigParser = JsonConfigParser(),
    private val cfgParser: CfgConfigParser = CfgConfigParser(),
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : ConfigRepository, NewsRepository, ManifestRepository {
    private val assets = context.applicationContext.assets

    /**
     * A read failure yields null, and the ?. chains below then skip parsing and fall to the
     * default for that file.
     */
    override suspend fun load(): ConfigBundle = withContext(ioDispatcher) {
        val launcherText = readAsset("config/launcher.json")
        val serversText = readAsset("config/servers.json")
        val newsText = readAsset("config/news.json")
        val manifestText = readAsset("config/manifest.json")
        val cfgText = readAsset("config/servers.cfg")
        val launcher = launcherText
            ?.let(jsonParser::parseLauncher)
            ?: LauncherConfig()
        val jsonServers = serversText
            ?.let(jsonParser::parseServers)
            .orEmpty()
        val cfgServers = cfgText
            ?.let(cfgParser::parseServers)
            .orEmpty()
        // For example, if servers.json parses to an empty list and servers.cfg gives two servers,
        // those two are used; if both are empty, FallbackConfig.servers is used.
        val servers = jsonServers.ifEmpty { cfgServers.ifEmpty { FallbackConfig.servers } }
        val news = newsText
            ?.let(jsonParser::parseNews)
            ?.ifEmpty { null }
            ?: FallbackConfig.news
        val manifestResult = manifestText
            ?.let(jsonParser::parseManifest)
            ?: LauncherManifest()
        // Only the server lists decide the source; a fallback for launcher, news or manifest
        // leaves it unchanged.
        val source = when {
            jsonServers.isNotEmpty() -> ConfigSource.LOCAL_JSON
            cfgServers.isNotEmpty() -> ConfigSource.LOCAL_CFG
            else -> ConfigSource.FALLBACK
        }
        ConfigBundle(
            launcher = launcher,
            servers = servers,
            news = news,
            manifest = manifestResult,
            source = source,
            error = if (source == ConfigSource.FALLBACK) {
                "Local config is unavailable or invalid"
            } else {
                null
            }
        )
    }

    /**
     * Reads and parses all five assets to return only the news.
     */
    override suspend fun loadNews(): List<NewsItem> {
        return load().news
    }

    override suspend fun loadManifest(): LauncherManifest {
        return load().manifest
    }

    /**
     * Any failure while opening or reading, such as a missing asset, gives null instead of an
     * exception.
     */
    private fun readAsset(path: String): String? {
        return runCatching {
            assets.open(path).bufferedReader().use { it.readText() }
        }.getOrNull()
    }
}
