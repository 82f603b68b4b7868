/*
 * Gives composables a remembered (String) -> Unit that forwards a news id to
 * HomeViewModel.markNewsRead; the id is passed on unchecked, and the object is rebuilt only when
 * the view model changes.
 */
package com.lorneto.launcher.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.lorneto.launcher.ui.home.HomeViewModel

@Composable
private fun rememberMarkNewsReadAction(
    viewModel: HomeViewModel,
): (String) -> Unit = remember(viewModel) { MarkNewsReadAction(viewModel) }

private class MarkNewsReadAction(
    private val viewModel: HomeViewModel,
) : (String) -> Unit {
    override fun invoke(newsId: String) {
        viewModel.markNewsRead(newsId)
    }
}
