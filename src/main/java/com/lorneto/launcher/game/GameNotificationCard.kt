/*
 * Renders one GameNotification and reports choices through onAction as the item key plus a code: 0
 * for accept, 1 for dismiss, 2 on timeout. Two Animatables remembered per item.key drive the
 * visuals, one for the entrance and one for the countdown bar width. A new key restarts both,
 * while recompositions of the same item keep their progress. The timeout report runs only after
 * the countdown animation finishes, so leaving composition or changing key cancels it.
 */
package com.lorneto.launcher.game

import android.os.SystemClock
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorneto.launcher.core.game.GameNotification
import kotlin.ranges.coerceAtLeast

/**
 * Notification card shown during a match: fades in while sliding up, offers
 * accept/dismiss buttons, and runs a coloured countdown underline until the
 * deadline, after which action 2 is reported.
 */
@Composable
internal fun GameNotificationCard(item: GameNotification, onAction: (Long, Int) -> Unit) {
    val entrance = remember(item.key) { Animatable(0F) }
    LaunchedEffect(item.key) { entrance.animateTo(1F, tween(150)) }
    // Milliseconds left on the elapsedRealtime clock, clamped to 0, or null without a deadline;
    // only the value from the first composition for a key feeds the progress start and the
    // countdown.
    val remaining = item.deadline?.let { (it - SystemClock.elapsedRealtime()).coerceAtLeast(0) }
    // The bar starts at the fraction of the duration still left, e.g. 3000 ms remaining of 10000
    // gives 0.3; with no deadline, or a duration of 0 or less, it starts full.
    val progress = remember(item.key) {
        Animatable(
            if (remaining != null && item.durationMillis > 0) {
                (remaining / item.durationMillis.toFloat()).coerceIn(0F, 1F)
            } else {
                1F
            },
        )
    }
    LaunchedEffect(item.key) {
        if (remaining != null) {
            // The duration is kept at least 1 ms, so an already expired deadline (remaining 0)
            // still ends at once and reports code 2.
            progress.animateTo(0F, tween(remaining.toInt().coerceAtLeast(1), easing = LinearEasing))
            onAction(item.key, 2)
        }
    }
    // Types 1 and 3 give green, 4 and 5 amber, anything else red.
    val indicator = when (item.type) {
        1,
        3,
        -> Color(0xFF58DC8C)
        4,
        5,
        -> Color(0xFFFFBE4E)
        else -> Color(0xFFF73550)
    }
    Visual03Panel(
        name = "bg_oval_gradient",
        modifier = Modifier.fillMaxWidth()
            .graphicsLayer {
                alpha = entrance.value
                // The card starts half its height below its place, e.g. 50 px for a 100 px card,
                // and rises to 0 as entrance reaches 1.
                translationY = size.height * 0.5F *
                    (1F - entrance.value)
            }
            .testTag("game-notification"),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.padding(
                    start = 10.dp,
                    top = 0.dp,
                    end = 4.dp,
                    bottom = 0.dp,
                ),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = when {
                        // On error the text gets a failure prefix.
                        item.error -> "Не удалось отправить. ${item.text}"
                        else -> item.text
                    },
                    modifier = Modifier.weight(1F).padding(vertical = 8.dp),
                    color = Color.White,
                    fontSize = 12.sp,
                    maxLines = 3,
                )
                // Only actionable items get an accept button; dismiss is always shown, and both
                // are disabled while item.pending is true.
                if (item.actionable) {
                    Visual03Button(
                        item.button,
                        onClick = remember(onAction, item) { { onAction(item.key, 0) } },
                        enabled = !item.pending,
                        modifier = Modifier.testTag("notification-accept"),
                    )
                }
                Visual03IconButton(
                    "ic_close_single",
                    "Закрыть уведомление",
                    onClick = remember(onAction, item) { { onAction(item.key, 1) } },
                    enabled = !item.pending,
                    modifier = Modifier.testTag("notification-dismiss"),
                )
            }
            Box(
                modifier = Modifier.fillMaxWidth().height(2.dp).background(Color.DarkGray),
            ) {
                // The coloured fill spans progress.value of the dark grey track's width.
                Box(
                    modifier = Modifier.fillMaxWidth(progress.value).height(2.dp)
                        .background(indicator),
                )
            }
        }
    }
}
