/*
 * Renders a full-screen dimmed overlay with a white card that reports a failed client connection
 * from a ClientConnectionController.Update: the error text, a stage, code and attempt summary, and
 * three actions. The panel keeps no state of its own. It reads every value from state, and each
 * button only invokes its callback (onRetry, onSave, onReturn), so the caller must act on the
 * press and recompose with a new Update. Test tags on the root, the details line and the buttons
 * let UI tests find each part.
 */
package com.lorneto.launcher.game

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorneto.launcher.core.game.ClientConnectionController

@Composable
fun ConnectionFailurePanel(
    state: ClientConnectionController.Update,
    onRetry: () -> Unit,
    onSave: () -> Unit,
    onReturn: () -> Unit
) {
    // BoxWithConstraints exposes maxHeight, which the card uses to size itself. The translucent
    // black background covers the whole screen behind the centered card.
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(Color(0x99000000))
            .testTag("connection-failure"),
        contentAlignment = Alignment.Center
    ) {
        // The card's height cap is the available height minus 24.dp, matching the 12.dp padding on
        // each side, but never less than 160.dp. For example, 800dp gives 776dp, while 150dp gives
        // 126dp, which is raised to 160dp.
        Surface(
            modifier = Modifier
                .widthIn(max = 640.dp)
                .fillMaxWidth()
                .padding(12.dp)
                .heightIn(max = (maxHeight - 24.dp).coerceAtLeast(160.dp)),
            shape = RoundedCornerShape(16.dp),
            color = Color.White
        ) {
            Column(Modifier.padding(16.dp)) {
                Text(
                    "Yankyzz Client",
                    color = Color(0xFF20212B),
                    fontWeight = FontWeight.Bold,
                    fontSize = 22.sp
                )
                // weight(1f) gives this scrollable block only the space left after the title,
                // details and buttons. A long error therefore scrolls instead of pushing the
                // buttons off the capped card.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .padding(vertical = 8.dp)
                        .verticalScroll(rememberScrollState())
                ) {
                    // Messages of the form "Этап …: text" are shown without their stage prefix
                    Text(
                        state.error.orEmpty().let { if (it.startsWith("Этап ")) it.substringAfter(": ", it) else it },
                        color = Color(0xFF636574),
                        fontSize = 15.sp
                    )
                    // This note appears exactly when the retry button below is disabled, since
                    // both read canRetry.
                    if (!state.canRetry) Text(
                        "Повтор в этой сессии недоступен. Для нового подключения вернитесь в лаунчер.",
                        Modifier.padding(top = 8.dp),
                        color = Color(0xFF636574),
                        fontSize = 13.sp
                    )
                }
                // The stage where the failure happened is preferred, and the current stage is used
                // only when failedStage is null. As an expression, the when must cover every Stage
                // value.
                val stageLabel = when (state.failedStage ?: state.stage) {
                    ClientConnectionController.Stage.LOADING -> "подготовка клиента"
                    ClientConnectionController.Stage.CONNECTING -> "соединение"
                    ClientConnectionController.Stage.AUTHENTICATING -> "проверка соединения"
                    ClientConnectionController.Stage.JOINING -> "вход на сервер"
                    ClientConnectionController.Stage.CONNECTED -> "игра"
                    ClientConnectionController.Stage.FAILED -> "ошибка"
                }
                // A null code prints as 0, so a missing code and a real code of 0 look the same
                // here.
                Text(
                    "Этап: $stageLabel · код ${state.code ?: 0} · попыток ${state.attempts}",
                    Modifier
                        .padding(top = 8.dp)
                        .testTag("connection-details"),
                    color = Color(0xFF636574),
                    fontSize = 12.sp
                )
                // The button stays visible but disabled when canRetry is false. Its label comes
                // from a shared ComposableSingletons lambda rather than an inline Text.
                Button(
                    onRetry,
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .testTag("connection-retry"),
                    enabled = state.canRetry,
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFF1746)),
                    content = ComposableSingletons.ConnectionFailurePanelKt.retryLabel
                )
                // Both outlined buttons take weight(1f), so they split the row width equally.
                Row(
                    Modifier.padding(top = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    OutlinedButton(
                        onSave,
                        Modifier
                            .weight(1f)
                            .heightIn(min = 48.dp)
                            .testTag("connection-save"),
                        content = ComposableSingletons.ConnectionFailurePanelKt.saveLogLabel
                    )
                    OutlinedButton(
                        onReturn,
                        Modifier
                            .weight(1f)
                            .heightIn(min = 48.dp)
                            .testTag("connection-return"),
                        content = ComposableSingletons.ConnectionFailurePanelKt.returnToLauncherLabel
                    )
                }
            }
        }
    }
}
