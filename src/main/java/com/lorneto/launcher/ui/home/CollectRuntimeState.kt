/*
 * Mirrors the runtime sync state flow into the home state's play-blocking flag, with collectLatest
 * dropping stale updates.
 */
package com.lorneto.launcher.ui.home

import com.lorneto.launcher.runtime.RuntimeSyncManager
import kotlinx.coroutines.flow.collectLatest

internal suspend fun HomeViewModel.collectRuntimeState(manager: RuntimeSyncManager) {
        manager.state.collectLatest { access -> applyRuntimeBlocksPlay(access) }
    }
