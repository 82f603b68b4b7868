/*
 * Renders the report string in a full-size card through PagedText, under a header with two
 * actions: one calls the caller's refresh callback and is disabled while state reports a refresh
 * in progress, the other copies the report to the clipboard.
 */
package com.lorneto.launcher.ui.diagnostics

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.lorneto.launcher.ui.components.LauncherCard
import com.lorneto.launcher.ui.components.LauncherScreen
import com.lorneto.launcher.ui.components.PagedText
import com.lorneto.launcher.ui.home.HomeUiState

/**
 * Keeps no state of its own; the caller owns the report text and the refresh logic, and the screen
 * reflects changes to either on recomposition.
 */
@Composable
fun DiagnosticsScreen(
    state: HomeUiState,
    onRefresh: () -> Unit,
    report: String,
) {
    // Read during composition because the click lambda cannot read composition locals; the
    // captured context is then used there to look up the clipboard.
    val context = LocalContext.current
    LauncherScreen(
        title = "Диагностика",
        actions = {
            TextButton(
                onClick = onRefresh,
                enabled = !state.isRefreshing,
                modifier = Modifier.heightIn(min = 48.dp),
            ) { Text("ОБНОВИТЬ") }
            TextButton(
                onClick = {
                    // Copies the full report text to the system clipboard
                    val clipboard = context.getSystemService(ClipboardManager::class.java)
                    clipboard?.setPrimaryClip(ClipData.newPlainText("Yankyzz diagnostics", report))
                },
                modifier = Modifier.heightIn(min = 48.dp),
            ) { Text("КОПИРОВАТЬ") }
        },
    ) {
        LauncherCard(modifier = Modifier.fillMaxSize()) {
            PagedText(report, modifier = Modifier.fillMaxSize())
        }
    }
}
