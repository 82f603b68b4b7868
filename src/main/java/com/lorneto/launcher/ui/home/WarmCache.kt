/*
 * Prepares the hash cache for the current cache plan, and does nothing when no plan exists.
 */
package com.lorneto.launcher.ui.home

internal suspend fun HomeViewModel.warmCache() {
        val state = uiState.value
        val plan = state.cachePlan ?: return
        prepareHashCache(plan, state.launcherConfig.cacheBaseUrl, true)
    }
