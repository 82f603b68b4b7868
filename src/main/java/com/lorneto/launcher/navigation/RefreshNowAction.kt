/*
 * Exposes HomeViewModel.refreshNow as a no-argument callback remembered against the view model, so
 * recomposition reuses the same object until a different view model arrives.
 */
package com.lorneto.launcher.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.lorneto.launcher.ui.home.HomeViewModel

@Composable
internal fun rememberRefreshNowAction(
    viewModel: HomeViewModel,
): () -> Unit = remember(viewModel) { RefreshNowAction(viewModel) }

private class RefreshNowAction(
    private val viewModel: HomeViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.refreshNow()
    }
}
