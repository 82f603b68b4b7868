/*
 * Turns HomeViewModel.setSoundsEnabled into a remembered (Boolean) -> Unit; the flag is forwarded
 * unchanged, and remember keyed on the view model keeps one instance across recompositions.
 */
package com.lorneto.launcher.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.lorneto.launcher.ui.home.HomeViewModel

@Composable
internal fun rememberSetSoundsEnabledAction(
    viewModel: HomeViewModel,
): (Boolean) -> Unit = remember(viewModel) { SetSoundsEnabledAction(viewModel) }

private class SetSoundsEnabledAction(
    private val viewModel: HomeViewModel,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setSoundsEnabled(enabled)
    }
}
