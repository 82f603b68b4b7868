/*
 * Turns server countdowns into live ones by subtracting the whole seconds elapsed since each value
 * last changed. A coroutine refreshes the clock every second, and a copied state with the reduced
 * values is returned for display.
 */
package com.lorneto.launcher.game

import android.os.SystemClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.lorneto.launcher.core.game.DonateGuiState
import kotlinx.coroutines.delay

/**
 * Negative inputs and negative elapsed time are clamped to zero. For example, 90 seconds started
 * at 1_000 ms and read at 3_500 ms gives 90 - 2 = 88, and the result never goes below 0.
 */
internal fun donateRemainingSeconds(serverSeconds: Int, startedMillis: Long, nowMillis: Long): Int =
    (serverSeconds.toLong().coerceAtLeast(0L) - ((nowMillis - startedMillis).coerceAtLeast(0L) / 1_000L))
        .coerceIn(0L, Int.MAX_VALUE.toLong())
        .toInt()

@Composable
internal fun rememberDonate106DisplayState(
    state: DonateGuiState,
    clock: () -> Long = remember { { SystemClock.elapsedRealtime() } },
): DonateGuiState {
    // Start times reset whenever the server sends a new value, so elapsed time is measured from
    // that update.
    val promotionStartedAt = remember(state.promotionSeconds) { clock() }
    val giftStartedAt = remember(state.giftSeconds) { clock() }
    var now by remember { mutableLongStateOf(clock()) }

    // Ticks once a second until both countdowns reach zero.
    LaunchedEffect(state.promotionSeconds, state.giftSeconds) {
        now = clock()
        // All promotions share one start time, so the largest value decides when ticking can stop.
        while (
            donateRemainingSeconds(state.promotionSeconds.values.maxOrNull() ?: 0, promotionStartedAt, now) > 0 ||
                donateRemainingSeconds(state.giftSeconds ?: 0, giftStartedAt, now) > 0
        ) {
            delay(1_000)
            now = clock()
        }
    }

    return remember(now, state) {
        state.copy(
            giftSeconds = state.giftSeconds?.let { donateRemainingSeconds(it, giftStartedAt, now) },
            promotionSeconds = state.promotionSeconds.mapValues { (_, value) ->
                donateRemainingSeconds(value, promotionStartedAt, now)
            },
        )
    }
}
