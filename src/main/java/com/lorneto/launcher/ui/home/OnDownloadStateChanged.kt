/*
 * Records each download state in the home state, then reacts to how it ended: a completed client
 * download reloads modpacks and warms the hash cache, while a failed, paused or cancelled one only
 * reloads modpacks.
 */
package com.lorneto.launcher.ui.home

import com.lorneto.launcher.data.download.DownloadState
import com.lorneto.launcher.data.storage.DownloadDestination
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import androidx.lifecycle.viewModelScope

internal suspend fun HomeViewModel.onDownloadStateChanged(download: DownloadState) {
        mutableState.update { state -> state.copy(downloadState = download) }
        if (download is DownloadState.Completed && download.destination == DownloadDestination.CLIENT) {
            modpackManager?.reload()
            // Launched instead of awaited, so this handler returns without waiting for the cache
            // work.
            viewModelScope.launch(actionHandler) { warmCache() }
        }
        if (download is DownloadState.Failed || download is DownloadState.Paused || download is DownloadState.Cancelled) {
            modpackManager?.reload()
        }
    }
