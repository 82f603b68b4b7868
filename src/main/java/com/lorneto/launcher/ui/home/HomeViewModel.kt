package com.lorneto.launcher.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorneto.launcher.core.game.GameLauncher
import com.lorneto.launcher.core.logging.LauncherLogger
import com.lorneto.launcher.core.update.LauncherUpdater
import com.lorneto.launcher.core.validation.NicknameValidator
import com.lorneto.launcher.data.cache.CacheManifestRepository
import com.lorneto.launcher.data.cache.TextureVariantSelector
import com.lorneto.launcher.data.download.DownloadManager
import com.lorneto.launcher.data.local.NicknameStore
import com.lorneto.launcher.data.local.SettingsStore
import com.lorneto.launcher.data.modpacks.ModpackManager
import com.lorneto.launcher.data.repository.ConfigRepository
import com.lorneto.launcher.data.repository.ManifestRepository
import com.lorneto.launcher.data.repository.NewsRepository
import com.lorneto.launcher.data.repository.ServerStatusRepository
import com.lorneto.launcher.runtime.RuntimeSyncManager
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.sync.Mutex

/**
 * Merges settings, download, modpack and runtime flows into one HomeUiState for the home screen.
 */
class HomeViewModel(
    private val nicknameStore: NicknameStore,
    private val statusRepository: ServerStatusRepository,
    private val gameLauncher: GameLauncher,
    private val configRepository: ConfigRepository,
    private val newsRepository: NewsRepository,
    private val manifestRepository: ManifestRepository,
    private val settingsStore: SettingsStore,
    private val downloadManager: DownloadManager,
    private val cacheManifestRepository: CacheManifestRepository,
    private val textureVariantSelector: TextureVariantSelector,
    private val updater: LauncherUpdater,
    private val logger: LauncherLogger,
    private val modpackManager: ModpackManager? = null,
    val runtimeSync: RuntimeSyncManager? = null,
) : ViewModel() {
    /**
     * A failing read falls back to an empty nickname instead of failing construction of the
     * ViewModel.
     */
    private val savedNickname = runCatching { nicknameStore.read() }.getOrDefault("")

    /**
     * The saved nickname is validated up front, so an error shows before the user edits anything.
     */
    private val mutableState = MutableStateFlow(
        HomeUiState(
            nickname = savedNickname,
            nicknameError = NicknameValidator.validate(savedNickname),
        ),
    )

    val uiState: StateFlow<HomeUiState> = mutableState.asStateFlow()

    private val refreshMutex = Mutex()
    private val cacheRefreshMutex = Mutex()
    private var refreshJob: Job? = null
    private var visibleStatusesJob: Job? = null
    private var serversRefreshJob: Job? = null
    private var modpacksRefreshJob: Job? = null
    private val configurationLoaded = AtomicBoolean(false)

    // Keeps failures of background actions from crashing the screen.
    private val actionHandler = CoroutineExceptionHandler { _, throwable ->
        logger.error("Home action failed", throwable)
    }

    init {
        // Runtime sync state reaches the UI only when a manager is supplied. Otherwise
        // runtimeSyncState keeps its initial value.
        runtimeSync?.let { manager ->
            viewModelScope.launch {
                manager.state.collect { runtimeState ->
                    mutableState.update { it.copy(runtimeSyncState = runtimeState) }
                }
            }
        }
        viewModelScope.launch(actionHandler) {
            settingsStore.readAnnouncementIds.collectLatest { ids ->
                mutableState.update { it.copy(readAnnouncementIds = ids) }
            }
        }
        // The modpack manager is optional. Its work runs in viewModelScope, so it stops when the
        // ViewModel is cleared, and failures go to actionHandler instead of crashing.
        modpackManager?.let { manager ->
            manager.bind(viewModelScope + actionHandler)
            viewModelScope.launch(actionHandler) {
                manager.modpacks.collect { modpacks ->
                    mutableState.update { it.copy(modpacks = modpacks) }
                }
            }
        }
        // The download manager is bound to the same scope and handler as the modpack manager, so
        // its jobs end with this ViewModel.
        downloadManager.bind(viewModelScope + actionHandler)
        viewModelScope.launch(actionHandler) {
            downloadManager.state.collectLatest { downloadState ->
                mutableState.update { it.copy(downloadState = downloadState) }
            }
        }
        viewModelScope.launch(actionHandler) {
            downloadManager.fileCheck.collectLatest { fileCheck ->
                mutableState.update { it.copy(fileCheck = fileCheck) }
            }
        }

        // Configuration loads last, after every collector above has been launched.
        viewModelScope.launch(actionHandler) { loadConfiguration() }
    }

}
