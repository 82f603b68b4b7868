/*
 * Holds the home screen's whole state as one immutable value and derives from it whether a game
 * launch may be requested. Readiness is built in two layers: cacheCheckedForLaunch checks that a
 * completed file check matches the current cache plan while no download work runs, and
 * canRequestLaunch combines that with config loading, nickname validity, server choice,
 * maintenance, update and modpack or runtime blocks.
 */
package com.lorneto.launcher.ui.home

import com.lorneto.launcher.core.game.GameLaunchResult
import com.lorneto.launcher.core.update.InstallerResult
import com.lorneto.launcher.core.validation.NicknameError
import com.lorneto.launcher.core.validation.NicknameValidator
import com.lorneto.launcher.data.cache.CachePlan
import com.lorneto.launcher.data.download.DownloadState
import com.lorneto.launcher.data.download.FileCheckState
import com.lorneto.launcher.data.model.ConfigSource
import com.lorneto.launcher.data.model.LauncherConfig
import com.lorneto.launcher.data.model.LauncherManifest
import com.lorneto.launcher.data.model.LauncherSettings
import com.lorneto.launcher.data.model.NewsItem
import com.lorneto.launcher.data.model.ServerDefinition
import com.lorneto.launcher.data.model.ServerStatus
import com.lorneto.launcher.data.modpacks.ModpackUiState

data class HomeUiState(
    val nickname: String = "",
    val nicknameError: NicknameError? = null,
    val servers: List<ServerDefinition> = emptyList(),
    val selectedServer: ServerDefinition? = null,
    val serverStatuses: Map<String, ServerStatus> = emptyMap(),
    val server: ServerStatus = ServerStatus(),
    val news: List<NewsItem> = emptyList(),
    val readNewsIds: Set<String> = emptySet(),
    val newsError: String? = null,
    val isRefreshingNews: Boolean = false,
    val launcherConfig: LauncherConfig = LauncherConfig(),
    val manifest: LauncherManifest = LauncherManifest(),
    val configSource: ConfigSource = ConfigSource.FALLBACK,
    val configError: String? = null,
    val settings: LauncherSettings = LauncherSettings(),
    val isLoadingConfig: Boolean = true,
    val isRefreshing: Boolean = false,
    val isRefreshingServers: Boolean = false,
    val isLaunching: Boolean = false,
    val launchResult: GameLaunchResult? = null,
    val maintenance: Boolean = false,
    val maintenanceMessage: String = "На сервере проводятся технические работы",
    val downloadState: DownloadState = DownloadState.Idle,
    val fileCheckState: FileCheckState = FileCheckState.Idle,
    val filesReady: Boolean = false,
    val cachePlan: CachePlan? = null,
    val cacheSource: String = "",
    val cacheError: String? = null,
    val cacheLoading: Boolean = true,
    val remoteCacheConfirmed: Boolean = false,
    val manifestSource: String = "local assets",
    val updateAvailable: Boolean = false,
    val updateRequired: Boolean = false,
    val updatePromptDismissed: Boolean = false,
    val installerResult: InstallerResult? = null,
    val isInstalling: Boolean = false,
    val message: String? = null,
    val modpacks: ModpackUiState = ModpackUiState(),
    val runtimeBlocksPlay: Boolean = false
) {
    // Counts news items whose id is not in readNewsIds, so ids in readNewsIds with no matching
    // item never lower the count.
    val unreadNewsCount: Int get() = news.count { it.id !in readNewsIds }
    val cacheCheckedForLaunch: Boolean
        get() {
            // Copying cachePlan into a local lets the null check smart-cast it for the size and
            // revision comparisons below.
            val plan = cachePlan
            // While the cache is still loading or no plan exists, this is always false.
            if (cacheLoading || plan == null) return false
            val summary = (fileCheckState as? FileCheckState.Completed)?.summary
            // The summary must come from a finished check, report readiness, cover exactly as many
            // files as the plan lists, and carry the plan's revision; an empty summary revision
            // matches any plan. For example, with 120 plan entries, total 119 fails, while total
            // 120 with an empty revision passes.
            val summaryMatches = summary != null &&
                summary.readyForLaunch &&
                summary.total == plan.entries.size &&
                (summary.cacheRevision.isEmpty() || summary.cacheRevision == plan.revision)
            // Even a matching summary does not count while a download is checking, downloading or
            // verifying.
            return summaryMatches &&
                downloadState !is DownloadState.Checking &&
                downloadState !is DownloadState.Downloading &&
                downloadState !is DownloadState.Verifying
        }
    // Every condition must hold; a null selectedServer makes the enabled comparison false and
    // blocks launch.
    val canRequestLaunch: Boolean
        get() = !isLoadingConfig &&
            !isLaunching &&
            NicknameValidator.validate(nickname) == null &&
            selectedServer?.enabled == true &&
            !maintenance &&
            !updateRequired &&
            cacheCheckedForLaunch &&
            !modpacks.blocksPlay &&
            !runtimeBlocksPlay
    // Same value as canRequestLaunch, with no extra conditions.
    val canPlay: Boolean get() = canRequestLaunch
}
