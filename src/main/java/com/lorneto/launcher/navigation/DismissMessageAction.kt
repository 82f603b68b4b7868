/*
 * Turns HomeViewModel.dismissMessage into a no-argument callback that Compose remembers per view
 * model, so recomposition reuses one instance instead of building a new one on each pass.
 */
package com.lorneto.launcher.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.lorneto.launcher.ui.home.HomeViewModel

@Composable
private fun rememberDismissMessageAction(
    viewModel: HomeViewModel,
): () -> Unit = remember(viewModel) { DismissMessageAction(viewModel) }

private class DismissMessageAction(
    private val viewModel: HomeViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissMessage()
    }
}
