/*
 * Builds and holds the launcher's shared services from one Android Context. A single
 * CdnConfigRepository, fed by the bundled content-sources asset, the local config asset repository
 * and an on-disk feed cache, serves as both the config and news repository and is the primary
 * manifest source. One GameStorageManager is passed to the download, modpack, update and launch
 * services. The game launcher's pause callback calls into downloadManager, which ties launching to
 * download state.
 */
package com.lorneto.launcher

import android.content.Context
import com.lorneto.launcher.core.game.ClientGameLauncher
import com.lorneto.launcher.core.game.GameFilesChecker
import com.lorneto.launcher.core.game.GameLauncher
import com.lorneto.launcher.core.logging.LauncherLogger
import com.lorneto.launcher.core.update.LauncherUpdater
import com.lorneto.launcher.data.cache.CacheManifestRepository
import com.lorneto.launcher.data.cache.TextureVariantSelector
import com.lorneto.launcher.data.config.OwnerContentSources
import com.lorneto.launcher.data.download.DownloadManager
import com.lorneto.launcher.data.local.NicknameStore
import com.lorneto.launcher.data.local.SettingsStore
import com.lorneto.launcher.data.modpacks.ModpackManager
import com.lorneto.launcher.data.repository.CdnConfigRepository
import com.lorneto.launcher.data.repository.ConfigRepository
import com.lorneto.launcher.data.repository.FallbackManifestRepository
import com.lorneto.launcher.data.repository.LocalAssetConfigRepository
import com.lorneto.launcher.data.repository.LocalManifestSource
import com.lorneto.launcher.data.repository.ManifestRepository
import com.lorneto.launcher.data.repository.NewsRepository
import com.lorneto.launcher.data.repository.OwnerFeedCache
import com.lorneto.launcher.data.repository.ServerStatusRepository
import com.lorneto.launcher.data.repository.UdpServerStatusRepository
import com.lorneto.launcher.data.storage.GameStorageManager
import com.lorneto.launcher.runtime.RuntimeLicensedLauncher
import com.lorneto.launcher.runtime.RuntimeSyncFactory
import com.lorneto.launcher.runtime.RuntimeSyncManager
import java.io.File

class LauncherContainer(context: Context) {

    val nicknameStore = NicknameStore(context)

    val settingsStore = SettingsStore(context)

    /**
     * Used only as the local fallback handed to the CDN repository in the init block.
     */
    private val localConfigRepository = LocalAssetConfigRepository(context)

    // Content sources come from the bundled asset; fall back to defaults if it cannot be read or parsed
    private val ownerContentSources = runCatching {
        // The reader is closed by use even when reading throws, and runCatching catches any
        // exception from open, read or parse.
        val text = context.applicationContext.assets.open("config/content-sources.json")
            .bufferedReader(Charsets.UTF_8)
            .use { it.readText() }
        OwnerContentSources.parse(text)
    }.getOrDefault(OwnerContentSources())

    val configRepository: ConfigRepository

    val newsRepository: NewsRepository

    val manifestRepository: ManifestRepository

    /**
     * Kotlin runs property initializers and init blocks in textual order, so ownerContentSources
     * and localConfigRepository must stay declared above this block or it would see them
     * uninitialized.
     */
    init {
        // The feed cache lives in the owner-feeds folder under the app's private files directory.
        val cdn = CdnConfigRepository(
            localFallback = localConfigRepository,
            ownerSources = ownerContentSources,
            feedCache = OwnerFeedCache(
                File(context.applicationContext.filesDir, "owner-feeds"),
            ),
        )
        configRepository = cdn
        newsRepository = cdn
        // Manifests go through FallbackManifestRepository, with the CDN repository as primary and
        // LocalManifestSource as fallback.
        manifestRepository = FallbackManifestRepository(
            primary = cdn,
            fallback = LocalManifestSource(context),
        )
    }

    val serverStatusRepository: ServerStatusRepository = UdpServerStatusRepository()

    val logger = LauncherLogger()

    val storage = GameStorageManager(context)

    val cacheManifestRepository = CacheManifestRepository(context)

    val textureVariantSelector = TextureVariantSelector(context)

    /**
     * storage is declared above, so it is already built when it is passed here, to the modpack
     * manager and to the updater.
     */
    val downloadManager = DownloadManager(context, storage)

    val modpackManager = ModpackManager(context, storage)

    val updater = LauncherUpdater(context, storage)

    /**
     * Built by a factory from the Context, and the same instance wraps the game launcher below.
     */
    internal val runtimeSync: RuntimeSyncManager = RuntimeSyncFactory.create(context)

    /**
     * ClientGameLauncher is wrapped with runtimeSync; pauseDownloader calls pause only after
     * awaitRestored returns, so pausing acts on the restored download state.
     */
    val gameLauncher: GameLauncher = RuntimeLicensedLauncher(
        delegate = ClientGameLauncher(
            context = context,
            storage = storage,
            filesChecker = GameFilesChecker.create(context, storage),
            pauseDownloader = {
                downloadManager.awaitRestored()
                downloadManager.pause()
            },
        ),
        runtime = runtimeSync,
    )
}
