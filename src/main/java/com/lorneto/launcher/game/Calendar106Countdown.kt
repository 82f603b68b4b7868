/*
 * Counts down whole seconds in Compose: a pure helper subtracts elapsed clock milliseconds from a
 * start count, while an effect re-reads the clock each second until zero.
 */
package com.lorneto.launcher.game

import android.os.SystemClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import kotlinx.coroutines.delay

/**
 * Elapsed time is floored to whole seconds and negative values clamp to zero; e.g. 10 seconds with
 * 2500 ms elapsed gives 10 - 2 = 8.
 */
fun calendar106RemainingSeconds(
    seconds: Int,
    started: Long,
    now: Long,
) = (seconds.toLong().coerceAtLeast(0L) - (now - started).coerceAtLeast(0L) / 1000)
    .coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()

@Composable
fun rememberCalendar106Seconds(
    seconds: Int?,
    observation: Int = 0,
    clock: () -> Long = { SystemClock.elapsedRealtime() },
): Int? {
    // A new seconds or observation value takes a fresh start time and restarts the countdown.
    val started = remember(seconds, observation) { clock() }
    val clockValue = remember(seconds, observation) { mutableLongStateOf(started) }
    LaunchedEffect(seconds, observation) {
        val initialSeconds = seconds ?: return@LaunchedEffect
        while (calendar106RemainingSeconds(initialSeconds, started, clockValue.longValue) > 0) {
            delay(1_000)
            clockValue.longValue = clock()
        }
    }
    return seconds?.let { calendar106RemainingSeconds(it, started, clockValue.longValue) }
}
