/*
 * Wraps another handler: the first failure also goes to record, and every failure still reaches
 * delegate.
 */
package com.lorneto.launcher.core.game

import java.util.concurrent.atomic.AtomicBoolean

/** Records at most one uncaught exception per handler before delegating. */
internal class RecordingExceptionHandler(
    private val delegate: Thread.UncaughtExceptionHandler,
    private val record: (Thread, Throwable) -> Unit,
) : Thread.UncaughtExceptionHandler {
    private val recorded = AtomicBoolean(false)

    override fun uncaughtException(thread: Thread, error: Throwable) {
        try {
            // compareAndSet admits one caller even across threads; runCatching stops a failing
            // record from throwing out of this method.
            if (recorded.compareAndSet(false, true)) runCatching { record(thread, error) }
        } finally {
            delegate.uncaughtException(thread, error)
        }
    }
}
