/*
 * Exposes HomeViewModel.refreshVisibleServers as a remembered function that takes a list of server
 * ids, recreated only when the view model instance changes.
 */
package com.lorneto.launcher.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.lorneto.launcher.ui.home.HomeViewModel

@Composable
internal fun rememberRefreshVisibleServersAction(
    viewModel: HomeViewModel,
): (List<String>) -> Unit = remember(viewModel) {
    RefreshVisibleServersAction(viewModel)
}

private class RefreshVisibleServersAction(
    private val viewModel: HomeViewModel,
) : (List<String>) -> Unit {
    override fun invoke(serverIds: List<String>) {
        // The list goes through this wrapper unchanged, so an empty list still reaches the view
        // model.
        viewModel.refreshVisibleServers(serverIds)
    }
}
