/*
 * Copies only the blocksPlay flag from a runtime access value into the home state.
 */
package com.lorneto.launcher.ui.home

import com.lorneto.launcher.runtime.RuntimeAccess
import kotlinx.coroutines.flow.update

internal suspend fun HomeViewModel.applyRuntimeBlocksPlay(access: RuntimeAccess) {
        mutableState.update { state -> state.copy(runtimeBlocksPlay = access.blocksPlay) }
    }
