/*
 * Forwards a seconds value to HomeViewModel.setRefreshInterval as a remembered (Int) -> Unit; no
 * range check happens here, so zero or negative values reach the view model.
 */
package com.lorneto.launcher.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.lorneto.launcher.ui.home.HomeViewModel

@Composable
internal fun rememberSetRefreshIntervalAction(
    viewModel: HomeViewModel,
): (Int) -> Unit = remember(viewModel) { SetRefreshIntervalAction(viewModel) }

private class SetRefreshIntervalAction(
    private val viewModel: HomeViewModel,
) : (Int) -> Unit {
    override fun invoke(seconds: Int) {
        viewModel.setRefreshInterval(seconds)
    }
}
