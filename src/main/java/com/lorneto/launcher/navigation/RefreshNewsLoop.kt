package com.lorneto.launcher.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import com.lorneto.launcher.ui.home.HomeUiState
import com.lorneto.launcher.ui.home.HomeViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

@Composable
private fun RefreshNewsEffect(
    viewModel: HomeViewModel,
    state: State<HomeUiState>,
) {
    // Keyed on viewModel and the auto-refresh setting, so switching auto-refresh back on restarts a
    // loop that has already stopped.
    LaunchedEffect(viewModel, state.value.settings.autoRefresh) { RefreshNewsLoop(viewModel, state)(this) }
}

private class RefreshNewsLoop(
    private val viewModel: HomeViewModel,
    private val state: State<HomeUiState>,
) : suspend (CoroutineScope) -> Unit {
    // Refreshes once, then repeats at the configured interval while auto-refresh stays on.
    override suspend fun invoke(scope: CoroutineScope) {
                while (true) {
                    viewModel.refreshNews()
                    if (!state.value.settings.autoRefresh) {
                        break
                    }
                    // The interval is reread on each pass. The Long literal keeps the product a
                    // Long, so 30 seconds gives 30_000 ms.
                    delay(state.value.settings.refreshIntervalSeconds * 1_000L)
                }
            }
}
