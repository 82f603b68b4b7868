/*
 * Gives composables a remembered (String) -> Unit that passes a language string to
 * HomeViewModel.setLanguage as given, with no check here; rebuilt only for a new view model.
 */
package com.lorneto.launcher.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.lorneto.launcher.ui.home.HomeViewModel

@Composable
internal fun rememberSetLanguageAction(
    viewModel: HomeViewModel,
): (String) -> Unit = remember(viewModel) { SetLanguageAction(viewModel) }

private class SetLanguageAction(
    private val viewModel: HomeViewModel,
) : (String) -> Unit {
    override fun invoke(language: String) {
        viewModel.setLanguage(language)
    }
}
