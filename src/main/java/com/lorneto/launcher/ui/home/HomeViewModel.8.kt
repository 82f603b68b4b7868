/*
 * Holds the home screen's state in a MutableStateFlow, exposed read-only as uiState, and turns
 * each user action into a coroutine in viewModelScope. Modpack actions run against an optional
 * ModpackManager, which also receives their errors. Cache checks and download controls read the
 * current state to choose the cache plan and base URL for DownloadManager. Every launched
 * coroutine shares actionHandler, so uncaught errors other than cancellation become a user
 * message.
 */
package com.lorneto.launcher.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorneto.launcher.data.download.DownloadManager
import com.lorneto.launcher.data.modpacks.ModpackManager
import com.lorneto.launcher.data.modpacks.ModpackSpec
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.launch

class HomeViewModel : ViewModel() {
    internal val mutableState = MutableStateFlow(HomeUiState())
    val uiState: StateFlow<HomeUiState> = mutableState
    /**
     * Until this is true, refreshModpacks and requestCacheCheck return without launching anything.
     */
    private val configurationLoaded = AtomicBoolean(false)
    /**
     * While null, modpackAction coroutines exit at once and dismissModpackError does nothing.
     */
    private var modpackManager: ModpackManager? = null
    /**
     * Only refreshModpacks stores its job here, so the refreshes started through modpackAction are
     * never deduplicated or cancelled by it.
     */
    private var modpacksRefreshJob: Job? = null
    private val downloadManager = DownloadManager()

    /**
     * Cancellation is skipped so that a cancelled refresh, such as one stopped by
     * configureModpacks, shows no error message.
     */
    private val actionHandler = CoroutineExceptionHandler { _, throwable ->
        if (throwable !is CancellationException) {
            showMessage("执行出错：${throwable.message ?: throwable.javaClass.simpleName}")
        }
    }

    fun dismissMessage() {
        mutableState.updateAndGet { it.copy(message = null) }
    }

    fun refreshModpacks() {
        // A call made while a refresh is still active is dropped rather than queued.
        if (!configurationLoaded.get() || modpacksRefreshJob?.isActive == true) return
        modpacksRefreshJob = viewModelScope.launch(actionHandler) {
            modpackManager?.refresh()
        }
    }

    fun configureModpacks(url: String) {
        // The pending refresh is cancelled first so it cannot race with the rebinding of the index
        // URL below.
        modpacksRefreshJob?.cancel()
        modpackAction { manager ->
            manager.bindIndexUrl(url)
            manager.refresh()
        }
    }

    fun resetModpacksCatalog() {
        modpacksRefreshJob?.cancel()
        modpackAction { manager ->
            manager.bindIndexUrl(null)
            manager.refresh()
            manager.show("已恢复官方资源清单")
        }
    }

    fun installModpack(spec: ModpackSpec) = modpackAction { it.install(spec) }

    fun restoreModpack() = modpackAction { it.restore() }

    fun recoverModpack() = modpackAction { it.recover() }

    fun cancelModpack() = modpackAction { it.cancel() }

    fun dismissModpackError() {
        modpackManager?.dismissError()
    }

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
        mutableState.updateAndGet {
            it.copy(updatePromptDismissed = true)
        }
    }

    fun checkFiles() = requestCacheCheck(force = true)

    fun checkCacheOnReturn() = requestCacheCheck(force = false)

    private fun requestCacheCheck(force: Boolean) {
        // The cacheLoading flag keeps cache loads from overlapping; force is true for checkFiles
        // and false for checkCacheOnReturn.
        if (!configurationLoaded.get() || uiState.value.cacheLoading) return
        viewModelScope.launch(actionHandler) {
            loadCache(uiState.value.launcherConfig.cacheBaseUrl, force)
        }
    }

    fun repairFiles() {
        viewModelScope.launch(actionHandler) {
            val state = uiState.value
            if (state.cacheLoading) return@launch
            // An existing plan is reused only after the remote cache is confirmed; otherwise the
            // cache is reloaded with force.
            if (state.cachePlan != null && state.remoteCacheConfirmed) {
                downloadManager.startHashCache(state.cachePlan, state.launcherConfig.cacheBaseUrl)
            } else {
                loadCache(state.launcherConfig.cacheBaseUrl, force = true)
            }
        }
    }

    fun pauseDownload() {
        viewModelScope.launch(actionHandler) { downloadManager.pause() }
    }

    fun resumeDownload() {
        viewModelScope.launch(actionHandler) {
            val state = uiState.value
            // A plan that is not confirmed is passed as null.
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
            val plan = if (state.remoteCacheConfirmed) state.cachePlan else null
            downloadManager.retry(plan, state.launcherConfig.cacheBaseUrl)
        }
    }

}
