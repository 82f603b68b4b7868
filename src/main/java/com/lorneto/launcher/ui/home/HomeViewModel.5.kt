/*
 * Holds the home screen state in one MutableStateFlow, exposed read-only as uiState, and runs user
 * actions in viewModelScope under a shared exception handler. Marking news read persists ids
 * through the settings store. A server refresh runs only after configuration has loaded and only
 * when no refresh is active. It reconciles the selection and cached statuses with the fetched
 * list, saves the selection, then calls refreshNow. Each visible-status request cancels the one
 * before it.
 */
package com.lorneto.launcher.ui.home

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorneto.launcher.data.local.SettingsStore
import com.lorneto.launcher.data.model.ServerStatus
import com.lorneto.launcher.data.repository.ConfigRepository
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// This file shows part 5 of the HomeViewModel class: marking news as read,
// and refreshing all servers and the visible server statuses.
// Used here, declared in other parts:
//   fun refreshNow()
class HomeViewModel(
    private val configRepository: ConfigRepository,
    private val settingsStore: SettingsStore
) : ViewModel() {

    private val mutableState = MutableStateFlow(
        HomeUiState(
            installedVersion = installedVersion(),
            launchStatus = launchStatusChecker.status(),
            step1Status = step1StatusProvider.currentStatus()
        )
    )
    val uiState: StateFlow<HomeUiState> = mutableState.asStateFlow()

    private var serversRefreshJob: Job? = null
    private var visibleStatusesJob: Job? = null
    private val configurationLoaded = AtomicBoolean(false)
    /**
     * Any uncaught failure in an action launched with this handler is logged, and the install
     * flags are cleared so the screen is not stuck showing an install.
     */
    private val actionHandler = CoroutineExceptionHandler { _, error ->
        Log.e(HomeLogTag, "Unhandled home action failure", error)
        mutableState.update { it.copy(isInstalling = false, isInstallCancelable = false) }
    }

    fun markNewsRead(id: String) {
        // Ids not in the current news list are ignored, so nothing is written for them.
        if (uiState.value.news.none { it.id == id }) return
        viewModelScope.launch(actionHandler) {
            settingsStore.markAnnouncementsRead(setOf(id))
        }
    }

    fun markAllNewsRead() {
        // Duplicate ids collapse in the set. With no news, an empty set is still passed.
        val ids = uiState.value.news.map { it.id }.toSet()
        viewModelScope.launch(actionHandler) {
            settingsStore.markAnnouncementsRead(ids)
        }
    }

    fun refreshAllServers() {
        if (!configurationLoaded.get()) return
        // A second call while a refresh is running is dropped, not queued.
        if (serversRefreshJob?.isActive == true) return
        serversRefreshJob = viewModelScope.launch(actionHandler) {
            mutableState.update { it.copy(isServersLoading = true) }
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
                    // If no status is cached for the selection, a blank status is built. With no
                    // selection, that blank status has an empty key and name and 0 max players.
                    state.copy(
                        servers = result.servers,
                        selectedServer = selected,
                        serverStatuses = preservedStatuses,
                        selectedServerStatus = selected?.key?.let(preservedStatuses::get) ?: ServerStatus(
                            key = selected?.key.orEmpty(),
                            name = selected?.name.orEmpty(),
                            maxPlayers = selected?.maxPlayers ?: 0
                        ),
                        serversSource = result.source,
                        serversError = result.error
                    )
                }
                // Reads state after the update, so the reconciled selection is saved. Nothing is
                // saved when no server is selected.
                uiState.value.selectedServer?.let { settingsStore.setSelectedServer(it.key) }
            } finally {
                // The loading flag clears even if refreshServers throws. The error then reaches
                // actionHandler, and refreshNow is skipped.
                mutableState.update { it.copy(isServersLoading = false) }
            }
            refreshNow()
        }
    }

    fun refreshVisibleServers(keys: List<String>) {
        // Cancelling first means only the latest key list finishes loading.
        visibleStatusesJob?.cancel()
        visibleStatusesJob = viewModelScope.launch(actionHandler) {
            loadVisibleStatuses(keys)
        }
    }
}
