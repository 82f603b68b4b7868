/*
 * Turns HomeViewModel.setAnimationsEnabled into a remembered (Boolean) -> Unit; the flag is
 * forwarded unchanged, and a new instance is made only for a different view model.
 */
package com.lorneto.launcher.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.lorneto.launcher.ui.home.HomeViewModel

@Composable
internal fun rememberSetAnimationsEnabledAction(
    viewModel: HomeViewModel,
): (Boolean) -> Unit = remember(viewModel) { SetAnimationsEnabledAction(viewModel) }

private class SetAnimationsEnabledAction(
    private val viewModel: HomeViewModel,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setAnimationsEnabled(enabled)
    }
}
