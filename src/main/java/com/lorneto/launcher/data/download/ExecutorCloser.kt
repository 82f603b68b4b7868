/*
 * Blocking shutdown helper for executor services, used by ResourceCloser for executors.
 */
package com.lorneto.launcher.data.download

import java.util.concurrent.ExecutorService
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.TimeUnit

object ExecutorCloser {
    // Shuts the executor down and waits for it, restoring the interrupt flag if interrupted meanwhile.
    fun shutdownExecutor(service: ExecutorService) {
        // The common pool is shared across the whole process, so it is left untouched.
        if (service === ForkJoinPool.commonPool()) return
        var terminated = service.isTerminated
        if (!terminated) {
            service.shutdown()
            var wasInterrupted = false
            while (!terminated) {
                try {
                    // Waits in one-day slices until the executor terminates, and keeps waiting
                    // even after an interrupt.
                    terminated = service.awaitTermination(1L, TimeUnit.DAYS)
                } catch (e: InterruptedException) {
                    // The first interrupt escalates to shutdownNow, which interrupts running
                    // tasks; later interrupts are absorbed until termination.
                    if (!wasInterrupted) {
                        service.shutdownNow()
                        wasInterrupted = true
                    }
                }
            }
            if (wasInterrupted) Thread.currentThread().interrupt()
        }
    }
}
