/*
 * Runs the launcher home screen. A single MutableStateFlow of HomeUiState changes right away on
 * each user action. Saving settings, cleanup and the game launch run as viewModelScope coroutines
 * that share actionHandler. play() checks its guards, the nickname and the server choice before it
 * starts a launch, and its coroutine clears isLaunching in a finally block.
 */
package com.lorneto.launcher.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorneto.launcher.core.game.GameLaunchRequest
import com.lorneto.launcher.core.game.GameLaunchResult
import com.lorneto.launcher.core.game.GameLauncher
import com.lorneto.launcher.core.validation.NicknameValidator
import com.lorneto.launcher.data.download.DownloadManager
import com.lorneto.launcher.data.local.NicknameStore
import com.lorneto.launcher.data.local.SettingsStore
import com.lorneto.launcher.data.model.LauncherSettings
import com.lorneto.launcher.data.model.ServerStatus
import com.lorneto.launcher.runtime.RuntimeSyncManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class HomeViewModel(
    private val nicknameStore: NicknameStore,
    private val gameLauncher: GameLauncher,
    private val settingsStore: SettingsStore,
    private val downloadManager: DownloadManager,
    val runtimeSync: RuntimeSyncManager?
) : ViewModel() {
    private val mutableState = MutableStateFlow(HomeUiState())
    private val uiState: StateFlow<HomeUiState> get() = mutableState

    /**
     * Cancellation is ignored. Any other failure from these coroutines goes to
     * runtimeSync.markError from a new coroutine, and is dropped when runtimeSync is null.
     */
    private val actionHandler = CoroutineExceptionHandler { _, throwable ->
        if (throwable !is kotlinx.coroutines.CancellationException) {
            viewModelScope.launch {
                runtimeSync?.markError("Ошибка интерфейса: ${throwable.localizedMessage ?: throwable.javaClass.simpleName}")
            }
        }
    }

    fun setLanguage(value: String) {
        // The state changes before the store write, so the UI shows the new language even if
        // saving later fails.
        mutableState.update { it.copy(settings = it.settings.copy(language = value)) }
        viewModelScope.launch(actionHandler) {
            settingsStore.setLanguage(value)
        }
    }

    fun clearTemporaryData() {
        viewModelScope.launch(actionHandler) {
            downloadManager.clearTemporaryFiles()
            // The message is set only after clearTemporaryFiles returns. If it throws,
            // actionHandler reports the error and the message stays unset.
            mutableState.update {
                it.copy(
                    temporaryCleanupMessage = "Временные загрузки удалены"
                )
            }
        }
    }

    fun resetSettings() {
        // Picks the first enabled server. With none, settings get a null lastServerKey and the
        // status falls back to an empty ServerStatus().
        val target = uiState.value.servers.firstOrNull { it.enabled }
        mutableState.update {
            val settings = LauncherSettings(lastServerKey = target?.key)
            // Reuses the cached status for the server's key, or builds one from the definition's
            // key, name and maxPlayers.
            it.copy(
                settings = settings,
                selectedServer = target,
                serverStatus = target?.let { definition ->
                    it.serverStatuses[definition.key]
                        ?: ServerStatus(
                            key = definition.key,
                            maxPlayers = definition.maxPlayers,
                            name = definition.name
                        )
                } ?: ServerStatus()
            )
        }
        viewModelScope.launch(actionHandler) {
            settingsStore.reset()
        }
    }

    fun play() {
        val current = uiState.value
        // Repeated taps while a launch is running are ignored.
        if (current.isLaunching) return
        if (runtimeSync?.state?.value?.blocksPlay == true) return
        val validationError = NicknameValidator.validate(current.nickname)
        // This is written even when validation passes, so a valid nickname clears an earlier
        // error.
        mutableState.update { it.copy(nicknameError = validationError) }
        if (validationError != null) return
        val server = current.selectedServer
        if (server != null && current.canPlay) {
            // A failed nickname save is swallowed so the launch still goes ahead.
            runCatching { nicknameStore.save(current.nickname) }
            mutableState.update { it.copy(isLaunching = true) }
            viewModelScope.launch(actionHandler) {
                try {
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
                        // blocksPlay is read again after launch returns, because the runtime state
                        // may have changed meanwhile.
                        val blocked = runtimeSync?.state?.value?.blocksPlay == true
                        it.copy(lastLaunchResult = if (blocked) null else result)
                    }
                } catch (throwable: CancellationException) {
                    throw throwable
                } catch (throwable: Exception) {
                    // Launch errors become a Failed result here and never reach actionHandler.
                    mutableState.update { it.copy(lastLaunchResult = GameLaunchResult.Failed) }
                } finally {
                    mutableState.update { it.copy(isLaunching = false) }
                }
            }
            return
        }
        // Reached when no server is selected or canPlay is false. The message depends on whether
        // the cache was checked for launch.
        mutableState.update {
            it.copy(
                lastLaunchResult = GameLaunchResult.Blocked(
                    if (!current.cacheCheckedForLaunch) "Проверьте или восстановите файлы во вкладке «Загрузки»."
                    else "Проверьте ник, выбранный сервер и доступность запуска."
                )
            )
        }
    }

    /**
     * Clears the shown launch result, whether it was a success, Failed or Blocked.
     */
    fun dismissLaunchResult() = mutableState.update { it.copy(lastLaunchResult = null) }
}
