/*
 * Runs the launcher home screen. It keeps one HomeUiState in a MutableStateFlow and exposes it
 * read-only as uiState, and the UI calls its methods for the nickname, servers, news, settings,
 * cache downloads, modpacks, game launch and launcher updates. On creation it subscribes to the
 * runtime sync, read-news, modpack and download flows, then loads the configuration. Each
 * configuration source falls back to the bundled config. The loader publishes the result, sets
 * configurationLoaded, starts the cache load and triggers the first status refresh. Most actions
 * change the state at once, then persist or do their work in viewModelScope coroutines under
 * actionHandler. Refresh entry points return early until configurationLoaded is true.
 */
package com.lorneto.launcher.ui.home

import android.os.Build
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.lorneto.launcher.LauncherContainer
import com.lorneto.launcher.core.game.GameFilesChecker
import com.lorneto.launcher.core.game.GameLaunchRequest
import com.lorneto.launcher.core.game.GameLaunchResult
import com.lorneto.launcher.core.game.GameLauncher
import com.lorneto.launcher.core.logging.LauncherLogger
import com.lorneto.launcher.core.update.InstallerResult
import com.lorneto.launcher.core.update.LauncherUpdater
import com.lorneto.launcher.core.validation.NicknameValidator
import com.lorneto.launcher.core.version.VersionManager
import com.lorneto.launcher.data.cache.CacheManifestRepository
import com.lorneto.launcher.data.cache.CachePlan
import com.lorneto.launcher.data.cache.TextureVariantSelector
import com.lorneto.launcher.data.download.CacheDownloadPolicy
import com.lorneto.launcher.data.download.DownloadManager
import com.lorneto.launcher.data.download.FileCheckState
import com.lorneto.launcher.data.local.NicknameStore
import com.lorneto.launcher.data.local.SettingsStore
import com.lorneto.launcher.data.model.GameGraphicsSettings
import com.lorneto.launcher.data.model.LauncherSettings
import com.lorneto.launcher.data.model.QueryFailure
import com.lorneto.launcher.data.model.ServerConnection
import com.lorneto.launcher.data.model.ServerDefinition
import com.lorneto.launcher.data.model.ServerStatus
import com.lorneto.launcher.data.modpacks.ModpackManager
import com.lorneto.launcher.data.modpacks.ModpackSpec
import com.lorneto.launcher.data.repository.ConfigRepository
import com.lorneto.launcher.data.repository.FallbackConfig
import com.lorneto.launcher.data.repository.ManifestRepository
import com.lorneto.launcher.data.repository.NewsRepository
import com.lorneto.launcher.data.repository.ServerStatusRepository
import com.lorneto.launcher.runtime.RuntimeSyncManager
import java.util.concurrent.CancellationException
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
import kotlinx.coroutines.sync.withLock

/**
 * modpackManager and runtimeSync are optional. When either is null, the init subscriptions and the
 * methods that use it skip that feature.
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
    internal val logger: LauncherLogger,
    internal val modpackManager: ModpackManager? = null,
    val runtimeSync: RuntimeSyncManager? = null,
) : ViewModel() {
    /**
     * If reading the stored nickname throws, the ViewModel falls back to an empty string instead
     * of failing construction. The initial nicknameError is validated from that same value.
     */
    private val savedNickname = runCatching { nicknameStore.read() }.getOrDefault("")

    /**
     * Single source of truth for the screen. Every change goes through update, which applies its
     * lambda to the latest value, so coroutines that each change different fields don't overwrite
     * one another.
     */
    internal val mutableState = MutableStateFlow(
        HomeUiState(
            nickname = savedNickname,
            nicknameError = NicknameValidator.validate(savedNickname),
        ),
    )

    val uiState: StateFlow<HomeUiState> = mutableState.asStateFlow()

    /**
     * refreshMutex queues refreshStatus calls one after another. cacheRefreshMutex is only ever
     * taken with tryLock, so an overlapping loadCache returns at once instead of waiting.
     */
    private val refreshMutex = Mutex()
    private val cacheRefreshMutex = Mutex()
    /**
     * Kept so that refreshNow can skip starting a second refresh while one is active, and so that
     * selectServer can cancel it.
     */
    private var refreshJob: Job? = null
    /**
     * Holds only the latest visible-servers load; each new request cancels the previous one.
     */
    private var visibleStatusesJob: Job? = null
    private var serversRefreshJob: Job? = null
    private var modpacksRefreshJob: Job? = null
    /**
     * Becomes true only after loadConfiguration has published servers and settings. Until then
     * refreshNow, refreshNews, refreshAllServers, refreshModpacks and the cache checks return
     * without doing anything.
     */
    private val configurationLoaded = AtomicBoolean(false)

    // Keeps failures of background actions from crashing the screen.
    internal val actionHandler = CoroutineExceptionHandler { _, throwable ->
        logger.error("Home action failed", throwable)
    }

    /**
     * The subscriptions start before loadConfiguration is launched. That way, read-news ids and
     * download states arriving early already land in the state.
     */
    init {
        // Runtime sync state reaches the UI only when a manager is supplied. Otherwise
        // runtimeBlocksPlay keeps its initial value.
        runtimeSync?.let { manager ->
            viewModelScope.launch {
                // Each runtime state copies only its blocksPlay flag into the UI state. This
                // collector is launched without actionHandler.
                manager.state.collect { runtimeState ->
                    mutableState.update { it.copy(runtimeBlocksPlay = runtimeState.blocksPlay) }
                }
            }
        }
        viewModelScope.launch(actionHandler) {
            // Emissions go through collectLatest, so the stored readNewsIds always reflects the
            // newest set.
            settingsStore.readAnnouncementIds.collectLatest { ids ->
                mutableState.update { it.copy(readNewsIds = ids) }
            }
        }
        modpackManager?.let { manager ->
            manager.bind(viewModelScope + actionHandler)
            viewModelScope.launch(actionHandler) {
                manager.state.collect { modpacks ->
                    mutableState.update { it.copy(modpacks = modpacks) }
                }
            }
        }
        // Binding happens before the state and fileCheck flows are collected. The download
        // manager's work uses the same lifetime and error handler as the screen.
        downloadManager.bind(viewModelScope + actionHandler)
        viewModelScope.launch(actionHandler) {
            // collectLatest cancels the handling of an older download state as soon as a newer one
            // arrives, so only the most recent state is fully applied.
            downloadManager.state.collectLatest { downloadState ->
                onDownloadStateChanged(downloadState)
            }
        }
        viewModelScope.launch(actionHandler) {
            // Same pattern for file checks: a newer FileCheckState cancels the unfinished handling
            // of the previous one.
            downloadManager.fileCheck.collectLatest { fileCheck ->
                applyFileCheckState(fileCheck)
            }
        }

        // Launched with actionHandler, so any exception escaping loadConfiguration is logged. In
        // that case isLoadingConfig stays as it was.
        viewModelScope.launch(actionHandler) { loadConfiguration() }
    }

    private suspend fun loadConfiguration() {
        // Each source falls back to the bundled configuration when it fails; cancellation is rethrown.
        val bundle = try {
            configRepository.load()
        } catch (e: CancellationException) {
            throw e
        } catch (error: Exception) {
            // The failure text is kept so the UI can show it as configError.
            FallbackConfig.bundle.copy(error = error.message ?: "Invalid local config")
        }
        // These defaults come from the bundle's launcher section. They are passed to
        // settingsStore.read, and they are used as they are when reading fails.
        val defaults = LauncherSettings(
            autoRefresh = bundle.launcher.autoRefreshDefault,
            refreshIntervalSeconds = bundle.launcher.refreshIntervalSeconds,
            animationsEnabled = bundle.launcher.animationsEnabled,
            soundsEnabled = bundle.launcher.soundsEnabled,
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
            // An empty news list from the repository is treated like a failure and replaced by the
            // bundled news.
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
        // Picks the saved server if it exists and is enabled, else the first enabled server, else
        // null. Example: saved key "b" with servers [a enabled, b disabled] gives a.
        val selected = bundle.servers.firstOrNull { it.key == settings.selectedServerKey && it.enabled }
            ?: bundle.servers.firstOrNull { it.enabled }
        // Maintenance is on if either the bundle or the manifest sets it. The manifest message
        // wins unless it is blank.
        val maintenance = bundle.launcher.maintenance || manifest.maintenance
        val maintenanceMessage = manifest.maintenanceMessage.ifBlank { bundle.launcher.maintenanceMessage }
        // Only the published copy is clamped to 10..300; the stored value is not rewritten here.
        // Example: 5 becomes 10, and 600 becomes 300.
        val sanitizedSettings = settings.copy(
            refreshIntervalSeconds = settings.refreshIntervalSeconds.coerceIn(10, 300),
        )
        mutableState.update {
            it.copy(
                servers = bundle.servers,
                selectedServer = selected,
                news = news,
                newsError = newsRepository.newsError,
                launcherConfig = bundle.launcher,
                manifest = manifest,
                configSource = bundle.source,
                configError = bundle.error,
                settings = sanitizedSettings,
                maintenance = maintenance,
                maintenanceMessage = maintenanceMessage,
                manifestSource = manifestRepository.sourceDescription,
                updateAvailable = VersionManager.isNewer("11.02", manifest.launcherVersion),
                updateRequired = manifest.launcherRequired &&
                    VersionManager.isNewer("11.02", manifest.launcherVersion),
                // Loading is over once this state is published; the splash waits for it.
                isLoadingConfig = false,
            )
        }
        // Set only after the state update, so refresh methods that pass this guard already see the
        // loaded servers and selectedServer.
        configurationLoaded.set(true)
        modpackManager?.useConfiguredDefault(bundle.launcher.modpacksCatalogUrl)
        // Persists the fallback choice when it differs from the saved key. Example: saved key "b"
        // disabled and fallback "a" makes the store save "a". A null selection is never written.
        if (settings.selectedServerKey != selected?.key && selected != null) {
            viewModelScope.launch(actionHandler) {
                settingsStore.setSelectedServer(selected.key)
            }
        }
        logger.info("Configuration loaded")
        // The cache load runs in its own coroutine, so the status refresh below does not wait for
        // manifest download or hashing.
        viewModelScope.launch(actionHandler) {
            loadCache(bundle.launcher.cacheBaseUrl)
        }
        // Called after configurationLoaded is set; before that point refreshNow would return
        // without refreshing.
        refreshNow()
    }

    /**
     * Loads the cache manifest, builds and checks the plan, publishes it and then starts the hash
     * check. Any failure clears cachePlan and sets a cacheError.
     */
    private suspend fun loadCache(baseUrl: String, originMayHaveChanged: Boolean = false) {
        // Пока кеш уже загружается, повторный вызов ничего не делает.
        if (!cacheRefreshMutex.tryLock()) return
        mutableState.update {
            it.copy(
                cacheLoading = true
            )
        }
        try {
            // originMayHaveChanged is passed through to the repository. The same flag later forces
            // prepareHashCache to re-check hashes.
            val loadedManifest = cacheManifestRepository.load(baseUrl, originMayHaveChanged)
            val textureVariant = textureVariantSelector.detect()
            val plan = CachePlan.create(loadedManifest.manifest, textureVariant)
            // A non-null problem text becomes an IllegalStateException through error(). The catch
            // below handles it like any other failure, so an invalid plan is never saved or
            // published.
            GameFilesChecker.planProblem(plan)?.let { error(it) }
            cacheManifestRepository.savePlan(plan)
            mutableState.update {
                it.copy(
                    fileCheckState = FileCheckState.Idle,
                    cachePlan = plan, cacheSource = loadedManifest.source,
                    cacheError = loadedManifest.warning,
                    cacheLoading = false,
                    remoteCacheConfirmed = loadedManifest.warning == null
                )
            }
            prepareHashCache(plan, baseUrl, force = originMayHaveChanged)
        } catch (error: Exception) {
            // The catch takes every Exception, so cancellation is rethrown here explicitly to let
            // the coroutine stop instead of showing a cache error.
            if (error is CancellationException) throw error
            // Only the exception class name is logged, not its message.
            logger.error("Cache manifest or texture detection failed: ${error.javaClass.simpleName}")
            mutableState.update {
                it.copy(
                    cachePlan = null,
                    cacheError = "Не удалось подготовить список кеша или определить текстуры.",
                    cacheLoading = false,
                    remoteCacheConfirmed = false
                )
            }
        } finally {
            cacheRefreshMutex.unlock()
        }
    }

    /**
     * Waits for the download manager to restore its saved state, checks file hashes against the
     * plan, and may then start the download on its own.
     */
    internal suspend fun prepareHashCache(
        plan: CachePlan,
        baseUrl: String,
        allowAutomaticResume: Boolean = false,
        force: Boolean = false
    ) {
        downloadManager.awaitRestored()
        val baseline = downloadManager.checkHashCache(plan, force)
        // Пока шла проверка хэшей, состояние могло измениться, поэтому
        // перепроверяем его перед запуском загрузки.
        val currentDownloadState = downloadManager.state.value
        // The hash check can take a while, so conditions are re-read afterwards. The remote cache
        // must still be confirmed and the published plan must still equal this plan, since a later
        // loadCache may have replaced it. CacheDownloadPolicy then decides from the baseline and
        // the current download state. Automatic resume only counts when the manager also reports
        // this plan as completed for this base URL.
        if (!uiState.value.remoteCacheConfirmed || uiState.value.cachePlan != plan ||
            !CacheDownloadPolicy.shouldStartAutomatically(
                baseline, currentDownloadState,
                allowAutomaticResume && downloadManager.completedCurrentPlan(plan, baseUrl)
            )
        ) return
        downloadManager.startHashCache(plan, baseUrl)
    }

    /**
     * Stores and publishes the edited nickname. A failed save only shows a message, and the state
     * still takes the new value.
     */
    fun onNicknameChanged(nickname: String) {
        // Ограничиваем ввод заранее, чтобы UI и хранилище всегда работали с одним
        // и тем же значением, не превращая обычную правку в краш приложения.
        val limited = nickname.take(128)
        val stored = runCatching { nicknameStore.save(limited) }
        if (stored.exceptionOrNull() != null) {
            mutableState.update {
                it.copy(message = "Не удалось сохранить ник")
            }
        }
        mutableState.update {
            it.copy(
                nickname = limited,
                nicknameError = NicknameValidator.validate(limited)
            )
        }
    }

    /**
     * The default argument is read when the call is made. If no server is selected at that moment,
     * the method returns before taking the lock.
     */
    suspend fun refreshStatus(server: ServerDefinition? = mutableState.value.selectedServer) {
        val target = server ?: return
        // Calls queue on the mutex, so only one status fetch updates isRefreshing at a time.
        refreshMutex.withLock {
            mutableState.update { it.copy(isRefreshing = true) }
            try {
                val status = statusRepository.fetchStatus(target)
                mutableState.update {
                    // The result is dropped if the target is no longer in the server list.
                    // Comparison uses the whole definition, so a server whose definition changed
                    // during the fetch is also skipped.
                    if (it.servers.none { item -> item == target }) return@update it
                    it.copy(
                        serverStatuses = it.serverStatuses + (target.key to status),
                        server = if (it.selectedServer == target) status else it.server,
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Any non-cancellation failure is recorded as an OFFLINE status with 0 players,
                // the definition's max players and name, the current time and
                // QueryFailure.NETWORK.
                val offline = ServerStatus(target.key, ServerConnection.OFFLINE, 0, target.maxPlayers, target.name, null, System.currentTimeMillis(), QueryFailure.NETWORK)
                mutableState.update {
                    if (it.servers.none { item -> item == target }) return@update it
                    it.copy(
                        serverStatuses = it.serverStatuses + (target.key to offline),
                        server = if (it.selectedServer == target) offline else it.server,
                    )
                }
            } finally {
                // Runs in finally, so isRefreshing is cleared on success, failure and cancellation
                // alike.
                mutableState.update { it.copy(isRefreshing = false) }
            }
        }
    }

    /** Запускает проверку статуса, если конфигурация загружена и проверка ещё не идёт. */
    fun refreshNow() {
        if (!configurationLoaded.get()) return
        if (refreshJob?.isActive == true) return
        refreshJob = viewModelScope.launch(actionHandler) { refreshStatus() }
    }

    fun refreshNews() {
        // The flag is set before the coroutine starts, so a second call made right after the first
        // returns early instead of loading twice.
        if (!configurationLoaded.get() || uiState.value.isRefreshingNews) return
        mutableState.update { it.copy(isRefreshingNews = true) }
        viewModelScope.launch(actionHandler) {
            try {
                // On success both the list and the repository's newsError are published. A failure
                // keeps the old list and shows a fixed error text.
                val loaded = newsRepository.refreshNews()
                mutableState.update {
                    it.copy(
                        news = loaded,
                        newsError = newsRepository.newsError,
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                mutableState.update { it.copy(newsError = "Не удалось обновить уведомления. Попробуйте ещё раз.") }
            } finally {
                mutableState.update { it.copy(isRefreshingNews = false) }
            }
        }
    }

    fun markNewsRead(id: String) {
        // Ids not present in the current news list are ignored.
        if (uiState.value.news.none { it.id == id }) return
        viewModelScope.launch(actionHandler) {
            settingsStore.markAnnouncementsRead(setOf(id))
        }
    }

    fun markAllNewsRead() {
        // Takes a snapshot of the ids shown right now; news loaded later is not included.
        val ids = uiState.value.news.map { it.id }.toSet()
        viewModelScope.launch(actionHandler) {
            settingsStore.markAnnouncementsRead(ids)
        }
    }

    /**
     * Reloads server definitions, keeps the selection and any statuses that are still valid,
     * persists the selection and then refreshes the selected server's status.
     */
    fun refreshAllServers() {
        if (!configurationLoaded.get()) return
        if (serversRefreshJob?.isActive == true) return
        serversRefreshJob = viewModelScope.launch(actionHandler) {
            mutableState.update { it.copy(isRefreshingServers = true) }
            try {
                val result = configRepository.refreshServers()
                mutableState.update { state ->
                    val selected = result.servers.firstOrNull {
                        it.enabled && it.key == state.selectedServer?.key
                    } ?: result.servers.firstOrNull { it.enabled }
                    // Keep only statuses whose server definition did not change
                    val preservedStatuses = state.serverStatuses.filterKeys { key ->
                        state.servers.find { it.key == key } == result.servers.find { it.key == key }
                    }
                    state.copy(
                        servers = result.servers,
                        selectedServer = selected,
                        serverStatuses = preservedStatuses,
                        server = selected?.key?.let(preservedStatuses::get) ?: ServerStatus(
                            serverKey = selected?.key.orEmpty(),
                            hostname = selected?.name.orEmpty(),
                            maxPlayers = selected?.maxPlayers ?: 0
                        ),
                        configSource = result.source,
                        configError = result.error
                    )
                }
                // Reads uiState after the update, so the server chosen above is the one persisted.
                uiState.value.selectedServer?.let { settingsStore.setSelectedServer(it.key) }
            } finally {
                mutableState.update { it.copy(isRefreshingServers = false) }
            }
            // refreshNow is guarded by refreshJob, not this job, so it can start even though this
            // coroutine is still active.
            refreshNow()
        }
    }

    fun refreshVisibleServers(keys: List<String>) {
        // Cancels the previous load, so only the latest list of visible keys finishes.
        visibleStatusesJob?.cancel()
        visibleStatusesJob = viewModelScope.launch(actionHandler) {
            loadVisibleStatuses(keys)
        }
    }

    fun selectServer(key: String) {
        // Unknown or disabled keys are ignored. The headline status is reset to a placeholder
        // until a fresh status arrives.
        val server = uiState.value.servers.firstOrNull { it.key == key } ?: return
        if (!server.enabled) return
        mutableState.update {
            it.copy(
                selectedServer = server,
                server = ServerStatus(
                    serverKey = server.key,
                    maxPlayers = server.maxPlayers,
                    hostname = server.name,
                ),
            )
        }
        viewModelScope.launch(actionHandler) { settingsStore.setSelectedServer(server.key) }
        // Cancels the pending refreshJob and starts a new one with an explicit target, so the
        // fetch does not depend on reading selectedServer later.
        refreshJob?.cancel()
        refreshJob = viewModelScope.launch(actionHandler) { refreshStatus(server) }
    }

    fun setAutoRefresh(value: Boolean) {
        mutableState.update { it.copy(settings = it.settings.copy(autoRefresh = value)) }
        viewModelScope.launch(actionHandler) {
            settingsStore.setAutoRefresh(value)
            // Refreshes right away when auto-refresh is turned on, but only after the setting has
            // been saved.
            if (value) refreshStatus()
        }
    }

    fun setRefreshInterval(seconds: Int) {
        // Example: 3 is stored and shown as 10, and 1000 as 300.
        val safeSeconds = seconds.coerceIn(10, 300)
        mutableState.update { it.copy(settings = it.settings.copy(refreshIntervalSeconds = safeSeconds)) }
        viewModelScope.launch(actionHandler) { settingsStore.setRefreshInterval(safeSeconds) }
    }

    fun setAnimationsEnabled(value: Boolean) {
        mutableState.update { it.copy(settings = it.settings.copy(animationsEnabled = value)) }
        viewModelScope.launch(actionHandler) { settingsStore.setAnimationsEnabled(value) }
    }

    fun setAutumnLeavesEnabled(value: Boolean) {
        mutableState.update { it.copy(settings = it.settings.copy(autumnLeavesEnabled = value)) }
        viewModelScope.launch(actionHandler) { settingsStore.setAutumnLeavesEnabled(value) }
    }

    fun setSoundsEnabled(value: Boolean) {
        mutableState.update { it.copy(settings = it.settings.copy(soundsEnabled = value)) }
        viewModelScope.launch(actionHandler) { settingsStore.setSoundsEnabled(value) }
    }

    fun setGraphics(value: GameGraphicsSettings) {
        // The normalized graphics value is the one shown and the one saved, so both always agree.
        val safeValue = value.normalized()
        mutableState.update { it.copy(settings = it.settings.copy(graphics = safeValue)) }
        viewModelScope.launch(actionHandler) { settingsStore.setGraphics(safeValue) }
    }

    fun setLanguage(value: String) {
        mutableState.update { it.copy(settings = it.settings.copy(language = value)) }
        viewModelScope.launch(actionHandler) {
            settingsStore.setLanguage(value)
        }
    }

    /**
     * The message is shown only after clearTemporaryFiles returns. If it throws, actionHandler
     * logs the error and no message appears.
     */
    fun clearTemporaryData() {
        viewModelScope.launch(actionHandler) {
            downloadManager.clearTemporaryFiles()
            mutableState.update {
                it.copy(
                    message = "Временные загрузки удалены"
                )
            }
        }
    }

    fun resetSettings() {
        // The state gets a LauncherSettings built with constructor defaults plus the first enabled
        // server's key, not the bundle defaults used at load time.
        val target = uiState.value.servers.firstOrNull { it.enabled }
        mutableState.update {
            val settings = LauncherSettings(selectedServerKey = target?.key)
            it.copy(
                settings = settings,
                selectedServer = target,
                server = target?.let { definition ->
                    it.serverStatuses[definition.key]
                        ?: ServerStatus(
                            serverKey = definition.key,
                            maxPlayers = definition.maxPlayers,
                            hostname = definition.name
                        )
                } ?: ServerStatus()
            )
        }
        viewModelScope.launch(actionHandler) {
            settingsStore.reset()
        }
    }

    /**
     * Checks run in order: a launch already in progress, a blocking runtime, the nickname, and
     * then a selected server with canPlay. Only when all pass does the game launch.
     */
    fun play() {
        val current = uiState.value
        if (current.isLaunching) return
        if (runtimeSync?.state?.value?.blocksPlay == true) return
        val validationError = NicknameValidator.validate(current.nickname)
        // The validation result is always stored, so a previous nickname error is cleared when the
        // name is now valid.
        mutableState.update { it.copy(nicknameError = validationError) }
        if (validationError != null) return
        val server = current.selectedServer
        if (server != null && current.canPlay) {
            // A failure to save the nickname is ignored, and the launch goes ahead anyway.
            runCatching { nicknameStore.save(current.nickname) }
            // Set before the coroutine starts, so a second tap is rejected by the isLaunching
            // check above.
            mutableState.update { it.copy(isLaunching = true) }
            viewModelScope.launch(actionHandler) {
                try {
                    // Uses the snapshot current, so nickname or graphics edits made during the
                    // launch do not affect this request.
                    val result = gameLauncher.launch(
                        GameLaunchRequest(
                            current.nickname,
                            server.host,
                            server.port,
                            current.settings.graphics.normalized()
                        )
                    )
                    // The result is dropped when the runtime became blocking during the launch.
                    mutableState.update {
                        val blocked = runtimeSync?.state?.value?.blocksPlay == true
                        it.copy(launchResult = if (blocked) null else result)
                    }
                } catch (throwable: CancellationException) {
                    throw throwable
                } catch (throwable: Exception) {
                    // Any non-cancellation exception becomes GameLaunchResult.Failed. isLaunching
                    // is cleared in finally in every case.
                    mutableState.update { it.copy(launchResult = GameLaunchResult.Failed) }
                } finally {
                    mutableState.update { it.copy(isLaunching = false) }
                }
            }
            return
        }
        // When the checks fail, the message depends on cacheCheckedForLaunch and points either to
        // the Downloads tab or to the nickname, server and launch availability.
        mutableState.update {
            it.copy(
                launchResult = GameLaunchResult.Blocked(
                    if (!current.cacheCheckedForLaunch) "Проверьте или восстановите файлы во вкладке «Загрузки»."
                    else "Проверьте ник, выбранный сервер и доступность запуска."
                )
            )
        }
    }

    fun dismissLaunchResult() = mutableState.update { it.copy(launchResult = null) }

    fun dismissMessage() {
        mutableState.update { it.copy(message = null) }
    }

    fun refreshModpacks() {
        // Skipped before configuration loads or while a previous refresh is still active. With no
        // manager, the launched coroutine does nothing.
        if (!configurationLoaded.get() || modpacksRefreshJob?.isActive == true) return
        modpacksRefreshJob = viewModelScope.launch(actionHandler) {
            modpackManager?.refresh()
        }
    }

    fun configureModpacks(url: String) {
        // Cancels any running catalog refresh before the new catalog URL is applied.
        modpacksRefreshJob?.cancel()
        modpackAction { manager -> manager.configureModpacks(url) }
    }

    fun resetModpacksCatalog() {
        modpacksRefreshJob?.cancel()
        modpackAction { manager -> manager.resetModpacksCatalog() }
    }

    fun installModpack(spec: ModpackSpec) = modpackAction { it.install(spec) }

    fun restoreModpack() = modpackAction { it.restore() }

    fun recoverModpack() = modpackAction { it.recover() }

    fun cancelModpack() = modpackAction { it.cancel() }

    fun dismissModpackError() {
        modpackManager?.dismissError()
    }

    /**
     * Runs a modpack operation in the ViewModel scope. Ordinary exceptions go to manager.showError
     * for the UI instead of being logged by actionHandler, and a missing manager makes it a no-op.
     */
    private fun modpackAction(action: suspend (ModpackManager) -> Unit) {
        viewModelScope.launch(actionHandler) {
            val manager = modpackManager ?: return@launch
            try {
                action(manager)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                manager.showError(error)
            }
        }
    }

    fun dismissUpdatePrompt() {
        mutableState.update {
            it.copy(updatePromptDismissed = true)
        }
    }

    fun checkFiles() = requestCacheCheck(force = true)

    fun checkCacheOnReturn() = requestCacheCheck(force = false)

    /**
     * Skipped before configuration loads or while a cache load is shown as running. loadCache's
     * tryLock also drops overlapping calls.
     */
    private fun requestCacheCheck(force: Boolean) {
        // force maps to originMayHaveChanged: checkFiles makes loadCache pass true, so the
        // manifest origin may have changed and hashes are re-checked. checkCacheOnReturn passes
        // false.
        if (!configurationLoaded.get() || uiState.value.cacheLoading) return
        viewModelScope.launch(actionHandler) {
            loadCache(uiState.value.launcherConfig.cacheBaseUrl, force)
        }
    }

    fun repairFiles() {
        viewModelScope.launch(actionHandler) {
            val state = uiState.value
            if (state.cacheLoading) return@launch
            // With a confirmed plan, the download starts directly. Otherwise the manifest is
            // reloaded with originMayHaveChanged set, which also forces a hash check.
            if (state.cachePlan != null && state.remoteCacheConfirmed) {
                downloadManager.startHashCache(state.cachePlan, state.launcherConfig.cacheBaseUrl)
            } else {
                loadCache(state.launcherConfig.cacheBaseUrl, originMayHaveChanged = true)
            }
        }
    }

    fun pauseDownload() {
        viewModelScope.launch(actionHandler) { downloadManager.pause() }
    }

    fun resumeDownload() {
        viewModelScope.launch(actionHandler) {
            val state = uiState.value
            // An unconfirmed remote cache passes a null plan, so the manager only gets a plan that
            // came with no warning.
            val plan = if (state.remoteCacheConfirmed) state.cachePlan else null
            downloadManager.resume(plan, state.launcherConfig.cacheBaseUrl)
        }
    }

    fun cancelDownload() {
        viewModelScope.launch(actionHandler) { downloadManager.cancel() }
    }

    fun retryDownload() {
        viewModelScope.launch(actionHandler) {
            val state = uiState.value
            // Same rule as resume: the plan is passed only when the remote cache is confirmed.
            val plan = if (state.remoteCacheConfirmed) state.cachePlan else null
            downloadManager.retry(plan, state.launcherConfig.cacheBaseUrl)
        }
    }

    fun startLauncherUpdate() {
        // The update prompt is dismissed before the download starts.
        dismissUpdatePrompt()
        viewModelScope.launch(actionHandler) {
            downloadManager.startLauncherUpdate(uiState.value.manifest)
        }
    }

    /** Installs the downloaded launcher update; ignored while an install is already running. */
    fun installDownloadedLauncher() {
        if (uiState.value.isInstalling) return
        mutableState.update { it.copy(isInstalling = true) }
        viewModelScope.launch(actionHandler) {
            try {
                // Reads the manifest when the coroutine runs. The result is published for the UI,
                // and isInstalling is cleared in finally.
                val result = updater.install(uiState.value.manifest)
                mutableState.update { it.copy(installerResult = result) }
            } finally {
                mutableState.update { it.copy(isInstalling = false) }
            }
        }
    }

    /** Clears the last installer result. */
    fun dismissInstallerResult() {
        mutableState.update { it.copy(installerResult = null) }
    }

    /** Opens the install-sources settings; reports the installer as unavailable if they can't be opened. */
    fun openInstallSettings() {
        // Clears any earlier result first, so a stale result isn't shown while settings open. If
        // they can't be opened, the result becomes UNAVAILABLE.
        dismissInstallerResult()
        if (!updater.openSourceSettings()) {
            mutableState.update { it.copy(installerResult = InstallerResult.UNAVAILABLE) }
        }
    }

    /** Builds a plain-text diagnostic report from the current state and the launcher log. */
    fun diagnosticReport(): String {
        val state = uiState.value
        // A missing selected server prints as "null" in the name and address fields. Download
        // state is shown only by its class name.
        return buildString {
            appendLine("Launcher: 11.02 (1102)")
            appendLine("Android: ${Build.VERSION.RELEASE}, API ${Build.VERSION.SDK_INT}")
            appendLine("Device: ${Build.MANUFACTURER} ${Build.MODEL}")
            appendLine("Server: ${state.selectedServer?.name}; Address: ${state.selectedServer?.address}")
            appendLine("Query: ${state.server.connection}, error=${state.server.failure ?: "none"}, ping=${state.server.pingMs ?: "unknown"}")
            appendLine("Config: ${state.configSource}; manifest: ${state.manifestSource}")
            appendLine("Download: ${state.downloadState::class.java.simpleName}; files ready=${state.filesReady}")
            // The launcher log report is appended last, after the state summary lines.
            appendLine(logger.report())
        }
    }

    class Factory(private val container: LauncherContainer) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Any ViewModel class that HomeViewModel can't be assigned to fails this require with
            // IllegalArgumentException. The unchecked cast below relies on this check.
            require(modelClass.isAssignableFrom(HomeViewModel::class.java))
            // Arguments are passed by position and must stay in the constructor's order, including
            // the two optional ones.
            return HomeViewModel(
                container.nicknameStore,
                container.serverStatusRepository,
                container.gameLauncher,
                container.configRepository,
                container.newsRepository,
                container.manifestRepository,
                container.settingsStore,
                container.downloadManager,
                container.cacheManifestRepository,
                container.textureVariantSelector,
                container.updater,
                container.logger,
                container.modpackManager,
                container.runtimeSync
            ) as T
        }
    }
}
