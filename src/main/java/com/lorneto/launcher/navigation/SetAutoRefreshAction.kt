/*
 * Forwards an on/off flag to HomeViewModel.setAutoRefresh through a function object remembered per
 * view model, so recompositions keep reusing one instance until the view model changes.
 */
package com.lorneto.launcher.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.lorneto.launcher.ui.home.HomeViewModel

@Composable
internal fun rememberSetAutoRefreshAction(
    viewModel: HomeViewModel,
): (Boolean) -> Unit = remember(viewModel) { SetAutoRefreshAction(viewModel) }

private class SetAutoRefreshAction(
    private val viewModel: HomeViewModel,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setAutoRefresh(enabled)
    }
}
