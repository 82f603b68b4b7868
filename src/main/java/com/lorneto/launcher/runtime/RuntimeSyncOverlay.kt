/*
 * Shows an access-problem dialog driven by the state flow of a RuntimeSyncManager, and keeps that
 * state fresh by calling refresh every five minutes while the screen is at least started.
 * RuntimeSyncOverlay owns the UI-side state: which uiKey the user closed and whether a retry is
 * running. It passes both to the stateless RuntimeSubscriptionDialog through callbacks.
 */
package com.lorneto.launcher.runtime

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun RuntimeSyncOverlay(manager: RuntimeSyncManager) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val state by manager.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // Holds the uiKey the user closed. The dialog stays hidden until the state carries a different
    // key, e.g. closing at key "A" hides it, and a later state with key "B" shows it again.
    var dismissedKey by remember { mutableStateOf<String?>(null) }
    var checking by remember { mutableStateOf(false) }

    // Re-check access every five minutes while the screen is at least started.
    LaunchedEffect(manager, lifecycleOwner) {
        // repeatOnLifecycle cancels the loop when the lifecycle drops below STARTED and relaunches
        // it on the next start, so a refresh runs at once each time the screen returns.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            while (true) {
                manager.refresh()
                // 5 * 60 * 1000 = 300000 ms between refreshes.
                delay(5 * 60 * 1000)
            }
        }
    }

    // Both conditions must hold: the manager asks for the dialog and the current key is not the
    // one the user dismissed.
    if (state.showDialog && dismissedKey != state.uiKey) {
        RuntimeSubscriptionDialog(
            state = state,
            checking = checking,
            onClose = { dismissedKey = state.uiKey },
            onRetry = {
                scope.launch {
                    checking = true
                    try {
                        manager.refresh()
                    } finally {
                        checking = false
                    }
                }
            }
        )
    }
}

/**
 * Renders wording for the given RuntimeAccess and reports close and retry through the callbacks,
 * keeping no state of its own.
 */
@Composable
fun RuntimeSubscriptionDialog(
    state: RuntimeAccess,
    checking: Boolean,
    onClose: () -> Unit,
    onRetry: () -> Unit
) {
    // Only DISABLED gets the subscription wording; every other reason falls through to the
    // connection-check text.
    val disabled = state.reason == RuntimeReason.DISABLED
    AlertDialog(
        onDismissRequest = onClose,
        title = {
            Text(
                if (disabled) {
                    "YANKYZZ · Продление подписки"
                } else {
                    "YANKYZZ · Проверка доступа"
                }
            )
        },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 160.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text(
                    if (disabled) {
                        // A blank message from the state falls back to the built-in expiry text.
                        state.message.ifBlank {
                            "Срок подписки на использование лаунчера завершён. Обратитесь к владельцу для продления."
                        }
                    } else {
                        "Не удалось подтвердить доступ к лаунчеру. Проверьте подключение к интернету и повторите проверку. Если ошибка сохраняется, обратитесь к владельцу."
                    }
                )
                Text(
                    "Сохранённые данные остаются на устройстве.",
                    style = MaterialTheme.typography.bodySmall
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = onRetry,
                enabled = !checking,
                colors = ButtonDefaults.textButtonColors(contentColor = Color(0xFFFF563D))
            ) {
                // While checking, the button is disabled and relabelled, so retries cannot
                // overlap.
                Text(if (checking) "Проверяем…" else "Проверить снова")
            }
        },
        dismissButton = {
            TextButton(
                onClick = onClose,
                colors = ButtonDefaults.textButtonColors(contentColor = Color.White)
            ) {
                Text("Закрыть")
            }
        },
        containerColor = Color(0xFF17191F),
        titleContentColor = Color.White,
        textContentColor = Color(0xFFD7D9DF)
    )
}
