/*
 * Replaces the home state's downloaded ids with the given set rather than merging them.
 */
package com.lorneto.launcher.ui.home

import kotlinx.coroutines.flow.update

internal suspend fun HomeViewModel.applyDownloadedIds(ids: Set<String>) {
        mutableState.update { state -> state.copy(downloadedIds = ids) }
    }
