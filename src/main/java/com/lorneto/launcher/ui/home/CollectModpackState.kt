/*
 * Mirrors the modpack manager's state flow into the home state; collectLatest cancels an
 * unfinished apply once a newer value arrives.
 */
package com.lorneto.launcher.ui.home

import com.lorneto.launcher.data.modpacks.ModpackManager
import kotlinx.coroutines.flow.collectLatest

internal suspend fun HomeViewModel.collectModpackState(manager: ModpackManager) {
        manager.state.collectLatest { packs -> applyModpackState(packs) }
    }
