/*
 * Holds the home screen's UI state and turns user actions about launcher updates, installer
 * results and diagnostics into changes of that state. Every action writes to one MutableStateFlow,
 * and the screen observes its read-only view. Coroutines run in viewModelScope under a shared
 * exception handler, so a failed action becomes an error message in the state. A nested factory
 * builds the view model from the app container's dependencies.
 */
package com.lorneto.launcher.ui.home

import android.os.Build
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.lorneto.launcher.LauncherContainer
import com.lorneto.launcher.core.logging.LauncherLogger
import com.lorneto.launcher.core.update.InstallerResult
import com.lorneto.launcher.core.update.LauncherUpdater
import com.lorneto.launcher.data.download.DownloadManager
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class HomeViewModel(
    private val nicknameStore: NicknameStore,
    private val serverStatusRepository: ServerStatusRepository,
    private val gameLauncher: GameLauncher,
    private val configRepository: ServerConfigRepository,
    private val newsRepository: NewsRepository,
    private val manifestRepository: ManifestRepository,
    private val settingsStore: LauncherSettingsStore,
    private val downloadManager: DownloadManager,
    private val cacheManifestRepository: CacheManifestRepository,
    private val textureVariantSelector: TextureVariantSelector,
    private val updater: LauncherUpdater,
    private val logger: LauncherLogger,
    private val modpackManager: ModpackManager,
    private val runtimeSync: RuntimeSync
) : ViewModel() {
    /**
     * Changed only through update, which applies each copy to the latest value, so concurrent
     * updates to different fields are not lost.
     */
    private val mutableState = MutableStateFlow(HomeUiState())
    val uiState: StateFlow<HomeUiState> = mutableState.asStateFlow()

    // Handles failures of the coroutines started by the user actions below.
    private val actionHandler = CoroutineExceptionHandler { _, throwable ->
        mutableState.update { it.copy(errorMessage = throwable.message) }
    }

    /**
     * The update prompt is dismissed before the download starts; the manifest is read when the
     * coroutine runs, not when this is called.
     */
    fun startLauncherUpdate() {
        dismissUpdatePrompt()
        viewModelScope.launch(actionHandler) {
            downloadManager.startLauncherUpdate(uiState.value.manifest)
        }
    }

    /** Installs the downloaded launcher update; ignored while an install is already running. */
    fun installDownloadedLauncher() {
        // isInstalling is set before the coroutine starts, so a repeated call during an install
        // returns here.
        if (uiState.value.isInstalling) return
        mutableState.update { it.copy(isInstalling = true) }
        viewModelScope.launch(actionHandler) {
            try {
                // The result replaces any earlier installerResult; if install throws, no result is
                // stored and actionHandler sets errorMessage instead.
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
        // An earlier result is cleared first, so the only result left afterwards is UNAVAILABLE
        // when the settings could not be opened.
        dismissInstallerResult()
        if (!updater.openSourceSettings()) {
            mutableState.update { it.copy(installerResult = InstallerResult.UNAVAILABLE) }
        }
    }

    /** Builds a plain-text diagnostic report from the current state and the launcher log. */
    fun diagnosticReport(): String {
        val state = uiState.value
        return buildString {
            appendLine("Launcher: 11.02 (1102)")
            appendLine("Android: ${Build.VERSION.RELEASE}, API ${Build.VERSION.SDK_INT}")
            appendLine("Device: ${Build.MANUFACTURER} ${Build.MODEL}")
            // A null selectedServer prints as "null" in both fields, because string templates
            // render null that way.
            appendLine("Server: ${state.selectedServer?.name}; Address: ${state.selectedServer?.address}")
            // The elvis fallbacks print "none" for no failure and "unknown" for a missing ping.
            appendLine("Query: ${state.server.connection}, error=${state.server.failure ?: "none"}, ping=${state.server.pingMs ?: "unknown"}")
            appendLine("Config: ${state.configSource}; manifest: ${state.manifestSource}")
            // Only the runtime class name of the download state is reported, not its contents.
            appendLine("Download: ${state.downloadState::class.java.simpleName}; files ready=${state.filesReady}")
            appendLine(logger.report())
        }
    }

    class Factory(private val container: LauncherContainer) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Throws IllegalArgumentException when the requested class is not HomeViewModel or one
            // of its supertypes, which is why the unchecked cast below holds.
            require(modelClass.isAssignableFrom(HomeViewModel::class.java))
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
