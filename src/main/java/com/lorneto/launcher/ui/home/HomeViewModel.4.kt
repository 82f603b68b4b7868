/*
 * Holds the home screen's state in one StateFlow and updates it from coroutines that fetch server
 * status and news through two repositories. refreshStatus runs under a mutex, stores each result
 * per server key, and mirrors it into the selected-server field. Both public triggers do nothing
 * until configurationLoaded is true. Failures become an offline status or a news error message
 * instead of escaping.
 */
package com.lorneto.launcher.ui.home

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorneto.launcher.R
import com.lorneto.launcher.data.model.QueryFailure
import com.lorneto.launcher.data.model.ServerConnection
import com.lorneto.launcher.data.model.ServerDefinition
import com.lorneto.launcher.data.model.ServerStatus
import com.lorneto.launcher.data.repository.NewsRepository
import com.lorneto.launcher.data.repository.ServerStatusRepository
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class HomeViewModel(
    private val context: Context,
) : ViewModel() {

    private val launcherPreferences = context.getSharedPreferences(LauncherPreferenceNames.NAME, Context.MODE_PRIVATE)
    private val statusRepository = ServerStatusRepository(QueryWorldsStatusQuery)
    private val newsRepository = NewsRepository()
    /**
     * Holds the job started by refreshNow, so a call made while that job is still active is
     * ignored.
     */
    private var refreshJob: Job? = null

    private val mutableState = MutableStateFlow(
        HomeUiState(initialLogText = context.getString(R.string.log_waiting_for_version_checks)),
    )
    val uiState: StateFlow<HomeUiState> = mutableState.asStateFlow()
    /**
     * Makes refreshStatus calls run one at a time, so fetches for different servers never overlap.
     */
    private val refreshMutex = Mutex()
    private val configurationLoaded = AtomicBoolean(false)
    /**
     * Discards uncaught exceptions from the launched coroutines so they are not passed to the
     * default handler.
     */
    private val actionHandler = CoroutineExceptionHandler { _, _ -> }


    /**
     * The default selected server is read at call time; with no server selected, the call returns
     * before locking or setting isRefreshing.
     */
    suspend fun refreshStatus(server: ServerDefinition? = mutableState.value.selectedServer) {
        val target = server ?: return
        refreshMutex.withLock {
            mutableState.update { it.copy(isRefreshing = true) }
            try {
                val status = statusRepository.fetchStatus(target)
                mutableState.update {
                    // If the target was removed from the server list during the fetch, the state
                    // is kept as it is, so no status is stored for a server that is gone.
                    if (it.servers.none { item -> item == target }) return@update it
                    it.copy(
                        serverStatuses = it.serverStatuses + (target.key to status),
                        server = if (it.selectedServer == target) status else it.server,
                    )
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the coroutine stops instead of marking the server
                // offline.
                throw error
            } catch (error: Exception) {
                // Builds a local offline status from the definition's key, max players and name,
                // stamped with the current time and a NETWORK failure.
                val offline = ServerStatus(target.key, ServerConnection.OFFLINE, 0, target.maxPlayers, target.name, null, System.currentTimeMillis(), QueryFailure.NETWORK)
                mutableState.update {
                    if (it.servers.none { item -> item == target }) return@update it
                    it.copy(
                        serverStatuses = it.serverStatuses + (target.key to offline),
                        server = if (it.selectedServer == target) offline else it.server,
                    )
                }
            } finally {
                // Clears the flag after success, failure or cancellation.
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
        // Skips the call while a news load is still running, so news loads do not overlap.
        if (!configurationLoaded.get() || uiState.value.isRefreshingNews) return
        mutableState.update { it.copy(isRefreshingNews = true) }
        viewModelScope.launch(actionHandler) {
            try {
                val loaded = newsRepository.refreshNews()
                mutableState.update {
                    it.copy(
                        news = loaded,
                        newsLoadError = newsRepository.newsError,
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Keeps the previously shown news and only sets the error text.
                mutableState.update { it.copy(newsLoadError = "Не удалось обновить уведомления. Попробуйте ещё раз.") }
            } finally {
                mutableState.update { it.copy(isRefreshingNews = false) }
            }
        }
    }

}
