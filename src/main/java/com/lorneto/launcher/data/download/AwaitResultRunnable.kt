/*
 * Resumes a suspended coroutine with a Guava future's value or failure once run, doing nothing if
 * the coroutine is no longer active.
 */
package com.lorneto.launcher.data.download

import com.google.common.util.concurrent.ListenableFuture
import kotlin.coroutines.resume
import java.util.concurrent.ExecutionException
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

internal class AwaitResultRunnable(
  private val continuation: CancellableContinuation<Any?>,
  private val future: ListenableFuture<Any?>,
) : Runnable {
  override fun run() {
    if (!continuation.isActive) return
    try {
      val result = future.get()
      if (continuation.isActive) continuation.resume(result)
    } catch (error: Exception) {
      // ExecutionException is unwrapped so the coroutine sees the underlying cause.
      if (continuation.isActive) continuation.resumeWithException((error as? ExecutionException)?.cause ?: error)
    }
  }
}
