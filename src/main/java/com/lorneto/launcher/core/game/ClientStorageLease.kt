/*
 * Polls acquire every 25 ms until it returns a lease, or returns null once timeoutMillis has
 * elapsed. Cancelling the calling coroutine stops the loop.
 */
package com.lorneto.launcher.core.game

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

suspend fun awaitClientStorageLease(
    acquire: () -> AutoCloseable?,
    timeoutMillis: Long = 5_000L,
): AutoCloseable? {
    val started = System.nanoTime()
    while (true) {
        coroutineContext.ensureActive()
        acquire()?.let { return it }
        if ((System.nanoTime() - started) / 1_000_000 >= timeoutMillis) return null
        delay(25L)
    }
}
