/*
 * Shows the home screen by collecting the view model's UI state, passing user actions from the
 * main screen to the view model, and polling server status while the screen is visible. Polling
 * restarts when auto-refresh, the interval or the selected server changes, and it pauses while the
 * lifecycle is below STARTED. Any launch result other than Started appears in a dialog while
 * launchResult is non-null.
 */
package com.lorneto.launcher.ui.home

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lorneto.launcher.core.game.GameLaunchResult
import com.lorneto.launcher.core.theme.GraphiteCard
import com.lorneto.launcher.core.theme.Muted
import com.lorneto.launcher.core.theme.Snow
import kotlinx.coroutines.delay

@Composable
fun HomeScreen(
    viewModel: HomeViewModel,
    onOpenDownloads: () -> Unit,
    onOpenSettings: () -> Unit = {},
    onOpenServers: () -> Unit = {},
    onOpenNotifications: () -> Unit = {},
) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val lifecycleOwner = LocalLifecycleOwner.current

    // These keys cancel and restart the polling loop, so a switch of server or interval triggers a
    // fresh refresh at once instead of waiting out the old delay.
    LaunchedEffect(
        lifecycleOwner,
        uiState.settings.autoRefresh,
        uiState.settings.refreshIntervalSeconds,
        uiState.selectedServer?.key
    ) {
        if (!uiState.settings.autoRefresh) return@LaunchedEffect
        // The block is cancelled when the owner drops below STARTED and runs again on each return,
        // so coming back to the foreground refreshes at once.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            viewModel.refreshStatus()
            while (true) {
                // The interval is stored in seconds, so a setting of 15 becomes a 15000 ms wait
                // between refreshes.
                delay(uiState.settings.refreshIntervalSeconds * 1000L)
                viewModel.refreshStatus()
            }
        }
    }

    MainScreen(
        state = uiState,
        onNicknameChanged = viewModel::onNicknameChanged,
        onPlay = viewModel::play,
        onOpenDownloads = onOpenDownloads,
        onOpenSettings = onOpenSettings,
        onOpenServers = onOpenServers,
        onOpenNotifications = onOpenNotifications
    )
    uiState.launchResult?.let { result ->
        if (result != GameLaunchResult.Started) {
            // Tapping outside the dialog and pressing the close button both call the same view
            // model handler.
            AlertDialog(
                onDismissRequest = viewModel::dismissLaunchResult,
                confirmButton = {
                    TextButton(onClick = viewModel::dismissLaunchResult) { Text("Закрыть") }
                },
                title = { Text("Запуск клиента") },
                text = {
                    Text(
                        when (result) {
                            GameLaunchResult.ClientNotConfigured,
                            GameLaunchResult.ClientNotConnected ->
                                "Запуск Yankyzz Client будет подключён в следующей версии"

                            GameLaunchResult.Started -> "Клиент запускается"
                            GameLaunchResult.Failed -> "Не удалось запустить Yankyzz Client"
                            is GameLaunchResult.Blocked -> result.message
                        }
                    )
                },
                containerColor = GraphiteCard,
                titleContentColor = Snow,
                textContentColor = Muted
            )
        }
    }
}
