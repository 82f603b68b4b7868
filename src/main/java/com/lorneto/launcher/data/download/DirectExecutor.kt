/*
 * Runs each task at once on the calling thread, without queueing.
 */
package com.lorneto.launcher.data.download

import java.util.concurrent.Executor

internal object DirectExecutor : Executor {
  override fun execute(task: Runnable) {
    task.run()
  }
}
