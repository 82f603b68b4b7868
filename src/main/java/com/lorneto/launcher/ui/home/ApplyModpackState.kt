/*
 * Replaces the modpack part of the home state with each value passed in.
 */
package com.lorneto.launcher.ui.home

import com.lorneto.launcher.data.modpacks.ModpackUiState
import kotlinx.coroutines.flow.update

internal suspend fun HomeViewModel.applyModpackState(packs: ModpackUiState) {
        mutableState.update { state -> state.copy(modpacks = packs) }
    }
