/*
 * Provides a remembered (String) -> Unit that hands a server id to HomeViewModel.selectServer; the
 * function object is rebuilt only when a different view model is passed in.
 */
package com.lorneto.launcher.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.lorneto.launcher.ui.home.HomeViewModel

@Composable
internal fun rememberSelectServerAction(
    viewModel: HomeViewModel,
): (String) -> Unit = remember(viewModel) { SelectServerAction(viewModel) }

private class SelectServerAction(
    private val viewModel: HomeViewModel,
) : (String) -> Unit {
    override fun invoke(serverId: String) {
        viewModel.selectServer(serverId)
    }
}
