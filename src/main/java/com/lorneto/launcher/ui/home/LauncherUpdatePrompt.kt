/*
 * Shows a dialog that offers a launcher update, with its buttons and message chosen from the
 * required and available flags.
 */
package com.lorneto.launcher.ui.home

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.lorneto.launcher.core.theme.GraphiteCard
import com.lorneto.launcher.core.theme.Muted
import com.lorneto.launcher.core.theme.Snow

/**
 * Offers the launcher update [version]. A required update cannot be put off, and without an APK
 * link ([available] false) the update button stays disabled.
 */
@Composable
fun LauncherUpdatePrompt(
    version: String,
    required: Boolean,
    available: Boolean,
    onUpdate: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Back presses and outside taps close the dialog only for an optional update, so a required
    // one leaves the update button as the only way out.
    AlertDialog(
        onDismissRequest = { if (!required) onDismiss() },
        confirmButton = {
            TextButton(onClick = onUpdate, enabled = available) { Text("ОБНОВИТЬ") }
        },
        dismissButton = {
            if (!required) TextButton(onClick = onDismiss) { Text("ПОЗЖЕ") }
        },
        title = { Text("Обновление лаунчера $version") },
        text = {
            Text(
                when {
                    // The missing-link case is checked first: required=true with available=false
                    // shows this line, not the required-update text.
                    !available -> "Ссылка на обновление пока недоступна."
                    required -> "Для входа в игру нужно обновить лаунчер."
                    else -> "Доступна новая версия лаунчера."
                }
            )
        },
        containerColor = GraphiteCard,
        titleContentColor = Snow,
        textContentColor = Muted,
    )
}
