/*
 * Folds a file-check result into the home state, but drops completed results whose cache revision
 * does not match the current plan.
 */
package com.lorneto.launcher.ui.home

import com.lorneto.launcher.data.download.FileCheckState
import kotlinx.coroutines.flow.update

internal suspend fun HomeViewModel.applyFileCheckState(value: FileCheckState) {
        mutableState.update { state ->
            val summary = (value as? FileCheckState.Completed)?.summary
            val currentRevision = state.cachePlan?.revision
            // An empty revision matches any plan, while a null one yields false, so such a
            // completed summary is ignored.
            val summaryMatchesCache = summary?.cacheRevision?.let { revision ->
                revision.isEmpty() || currentRevision == revision
            } ?: false
            // A completed check made against another cache revision leaves the state unchanged
            if (summary != null && !summaryMatchesCache) {
                state
            } else state.copy(
                fileCheckState = value,
                filesReady = summary?.ready == true,
            )
        }
    }
