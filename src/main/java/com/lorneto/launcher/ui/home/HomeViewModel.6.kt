/*
 * Keeps the home screen's state in one StateFlow and turns user actions into state changes plus
 * saved settings. Each setter first updates the in-memory state, so the UI sees the change at
 * once. It then launches a coroutine that writes the value through SettingsStore. An exception
 * thrown in any of these coroutines goes to actionHandler, which shows it as serverMessage.
 * Selecting a server also restarts the status refresh.
 */
package com.lorneto.launcher.ui.home

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorneto.launcher.data.local.SettingsStore
import com.lorneto.launcher.data.model.GameGraphicsSettings
import com.lorneto.launcher.data.model.ServerDefinition
import com.lorneto.launcher.data.model.ServerStatus
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class HomeViewModel(application: Application) : ViewModel() {
    private val settingsStore = SettingsStore(application)
    private val _uiState = MutableStateFlow(HomeUiState())
    val uiState: StateFlow<HomeUiState> = _uiState.asStateFlow()

    /**
     * Holds the refresh started by selectServer, so that a later selection can cancel it.
     */
    private var refreshJob: Job? = null
    /**
     * Shared by every launch in this class; a failed save or refresh sets a readable serverMessage
     * instead of being left unhandled.
     */
    private val actionHandler = CoroutineExceptionHandler { _, throwable ->
        _uiState.update { it.copy(serverMessage = friendlyErrorMessage(throwable)) }
    }

    fun selectServer(key: String) {
        // An unknown key or a disabled server returns early and leaves the state and the stored
        // selection unchanged.
        val server = uiState.value.servers.firstOrNull { it.key == key } ?: return
        if (!server.enabled) return
        _uiState.update {
            it.copy(
                selectedServer = server,
                status = ServerStatus(
                    serverKey = server.key,
                    maxPlayers = server.maxPlayers,
                    motd = server.name,
                ),
            )
        }
        viewModelScope.launch(actionHandler) { settingsStore.setSelectedServer(server.key) }
        // Cancelling first means the earlier server's refresh does not keep running alongside the
        // new one.
        refreshJob?.cancel()
        refreshJob = viewModelScope.launch(actionHandler) { refreshStatus(server) }
    }

    fun setAutoRefresh(value: Boolean) {
        _uiState.update { it.copy(settings = it.settings.copy(autoRefreshEnabled = value)) }
        viewModelScope.launch(actionHandler) {
            settingsStore.setAutoRefresh(value)
            // A refresh happens only when the feature is turned on; turning it off just stores the
            // flag.
            if (value) refreshStatus()
        }
    }

    fun setRefreshInterval(seconds: Int) {
        // For example, 5 becomes 10, 600 becomes 300 and 60 stays 60.
        val safeSeconds = seconds.coerceIn(10, 300)
        _uiState.update { it.copy(settings = it.settings.copy(autoRefreshSeconds = safeSeconds)) }
        viewModelScope.launch(actionHandler) { settingsStore.setRefreshInterval(safeSeconds) }
    }

    fun setAnimationsEnabled(value: Boolean) {
        _uiState.update { it.copy(settings = it.settings.copy(animationsEnabled = value)) }
        viewModelScope.launch(actionHandler) { settingsStore.setAnimationsEnabled(value) }
    }

    fun setAutumnLeavesEnabled(value: Boolean) {
        _uiState.update { it.copy(settings = it.settings.copy(autumnLeavesEnabled = value)) }
        viewModelScope.launch(actionHandler) { settingsStore.setAutumnLeavesEnabled(value) }
    }

    fun setSoundsEnabled(value: Boolean) {
        _uiState.update { it.copy(settings = it.settings.copy(soundsEnabled = value)) }
        viewModelScope.launch(actionHandler) { settingsStore.setSoundsEnabled(value) }
    }

    fun setGraphics(value: GameGraphicsSettings) {
        // The state and the store both receive this same normalized copy, so the two agree.
        val safeValue = value.normalized()
        _uiState.update { it.copy(settings = it.settings.copy(graphics = safeValue)) }
        viewModelScope.launch(actionHandler) { settingsStore.setGraphics(safeValue) }
    }

}
