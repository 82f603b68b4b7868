/*
 * Cancellation handler that cancels the future without interrupting a thread already running it.
 */
package com.lorneto.launcher.data.download

import com.google.common.util.concurrent.ListenableFuture

internal class CancelFutureOnCancel(private val future: ListenableFuture<*>) : (Throwable?) -> Unit {
  override fun invoke(cause: Throwable?) {
    future.cancel(false)
  }
}
