/*
 * Builds the home screen's UI state when the view model is created. The configuration bundle,
 * stored settings, news and manifest are each loaded in turn, and each falls back to bundled
 * values on failure. The settings defaults come from the bundle, so the bundle must be loaded
 * first. All results are merged into one state update. After that, the code marks configuration as
 * loaded, passes the catalog URL to the modpack manager, saves a corrected server choice, starts
 * cache loading and calls refreshNow.
 */
package com.lorneto.launcher.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorneto.launcher.core.logging.LauncherLogger
import com.lorneto.launcher.core.version.VersionManager
import com.lorneto.launcher.data.local.SettingsStore
import com.lorneto.launcher.data.model.LauncherSettings
import com.lorneto.launcher.data.modpacks.ModpackManager
import com.lorneto.launcher.data.repository.ConfigRepository
import com.lorneto.launcher.data.repository.FallbackConfig
import com.lorneto.launcher.data.repository.ManifestRepository
import com.lorneto.launcher.data.repository.NewsRepository
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class HomeViewModel(
    private val configRepository: ConfigRepository,
    private val newsRepository: NewsRepository,
    private val manifestRepository: ManifestRepository,
    private val healthService: HealthService,
    private val cacheRepository: CacheRepository,
    private val cacheEngine: CacheEngine,
    private val serverScanner: ServerScanner,
    private val settingsStore: SettingsStore,
    private val cacheStateStore: CacheStateStore,
    private val logger: LauncherLogger,
    private val modpackManager: ModpackManager? = null,
) : ViewModel() {
    /**
     * Only this class writes the state; observers get the read-only view exposed as state.
     */
    private val mutableState = MutableStateFlow(HomeUiState())
    val state: StateFlow<HomeUiState> = mutableState.asStateFlow()

    /**
     * Set only after the first full state update in loadConfiguration has been applied.
     */
    private val configurationLoaded = AtomicBoolean(false)
    /**
     * Shared by every coroutine launched here, so an uncaught failure is logged under one message.
     */
    private val actionHandler = CoroutineExceptionHandler { _, throwable ->
        logger.error("Home action failed", throwable)
    }

    init {
        viewModelScope.launch(actionHandler) {
            loadConfiguration()
        }
    }

    private suspend fun loadConfiguration() {
        // Each source falls back to the bundled configuration when it fails; cancellation is rethrown.
        val bundle = try {
            configRepository.load()
        } catch (e: CancellationException) {
            throw e
        } catch (error: Exception) {
            // The fallback keeps the failure message, which later reaches the UI as
            // endpointConfigError.
            FallbackConfig.bundle.copy(error = error.message ?: "Invalid local config")
        }
        val defaults = LauncherSettings(
            autoRefresh = bundle.launcher.autoRefreshDefault,
            refreshIntervalSeconds = bundle.launcher.refreshIntervalSeconds,
            animationsEnabled = bundle.launcher.animationsEnabled,
            softwareSoundsEnabled = bundle.launcher.soundsEnabled,
            language = bundle.launcher.language,
        )
        val settings = try {
            settingsStore.read(defaults)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            defaults
        }
        val news = try {
            // An empty result counts like a failure: the bundled news is shown instead.
            newsRepository.loadNews().ifEmpty { bundle.news }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            bundle.news
        }
        val manifest = try {
            manifestRepository.loadManifest()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            bundle.manifest
        }
        // The stored server is used only if it exists and is enabled; otherwise the first enabled
        // server is chosen. For example, if the stored key is "b" but b is disabled and a is
        // enabled, a is selected. If no server is enabled, the result is null.
        val selected = bundle.servers.firstOrNull { it.key == settings.selectedServerKey && it.enabled }
            ?: bundle.servers.firstOrNull { it.enabled }
        // Either the bundle or the manifest can switch maintenance on.
        val maintenance = bundle.launcher.maintenance || manifest.maintenance
        // The manifest's message wins unless it is blank.
        val maintenanceMessage = manifest.maintenanceMessage.ifBlank { bundle.launcher.maintenanceMessage }
        // Clamps the interval to 10..300, so 5 becomes 10 and 600 becomes 300.
        val sanitizedSettings = settings.copy(
            refreshIntervalSeconds = settings.refreshIntervalSeconds.coerceIn(10, 300),
        )
        mutableState.update {
            it.copy(
                servers = bundle.servers,
                selectedServer = selected,
                news = news,
                newsError = newsRepository.getNewsError(),
                launcher = bundle.launcher,
                manifest = manifest,
                endpointSource = bundle.source,
                endpointConfigError = bundle.error,
                settings = sanitizedSettings,
                maintenanceEnabled = maintenance,
                maintenanceMessage = maintenanceMessage,
                dataSourceLabel = manifestRepository.getSourceDescription(),
                updateAvailable = VersionManager.isNewer("11.02", manifest.launcherVersion),
                launcherRequired = manifest.launcherRequired &&
                    VersionManager.isNewer("11.02", manifest.launcherVersion),
            )
        }
        configurationLoaded.set(true)
        modpackManager?.useConfiguredDefault(bundle.launcher.modpacksCatalogUrl)
        // Saves only when the selection differs from the stored key, for example when the stored
        // server was disabled. It runs in its own coroutine so the state is not held back.
        if (settings.selectedServerKey != selected?.key && selected != null) {
            viewModelScope.launch(actionHandler) {
                settingsStore.setSelectedServer(selected.key)
            }
        }
        logger.info("Configuration loaded")
        // Runs separately so refreshNow starts without waiting for the cache.
        viewModelScope.launch(actionHandler) {
            loadCache(bundle.launcher.cacheBaseUrl)
        }
        refreshNow()
    }

}
