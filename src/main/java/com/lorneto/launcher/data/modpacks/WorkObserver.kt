/*
 * Turns WorkManager status for the followed job into fields of the manager's UI state. It runs
 * inside bind's collectLatest, so it stops when jobId changes. Every update also drops out if its
 * id is no longer current, reloads installed state and can chain a recovery job after a finished
 * one.
 */
package com.lorneto.launcher.data.modpacks

import androidx.work.WorkInfo
import java.util.UUID
import kotlinx.coroutines.flow.update

internal suspend fun ModpackManager.observeWork(id: String) {
    // Empty or malformed ids return at once, so nothing is observed until a real job id is
    // published.
    val workId = runCatching { UUID.fromString(id) }.getOrNull() ?: return
    work.getWorkInfoByIdFlow(workId).collect { info ->
        // Ignore updates for jobs that are no longer the current one.
        if (info == null || id != jobId.value) return@collect
        // Bytes and total keep their previous values when the progress data lacks them, while
        // speed, completed and count fall back to zero.
        val progress = info.progress
        mutable.update { s ->
            s.copy(
                operationId =
                    progress.getString("packId") ?: info.outputData.getString("packId") ?: s.operationId,
                phase =
                    when (info.state) {
                        WorkInfo.State.SUCCEEDED -> "success"
                        WorkInfo.State.FAILED -> "error"
                        WorkInfo.State.CANCELLED -> "cancelled"
                        WorkInfo.State.RUNNING -> progress.getString("phase") ?: "queued"
                        else -> if (info.runAttemptCount > 0) "waiting" else "queued"
                    },
                bytes = progress.getLong("bytes", s.bytes),
                total = progress.getLong("total", s.total),
                speed = progress.getLong("speed", 0),
                completed = progress.getInt("completed", 0),
                count = progress.getInt("count", 0),
                error =
                    if (info.state == WorkInfo.State.FAILED)
                        info.outputData.getString("message") ?: "Не удалось установить сборку."
                    else null,
            )
        }
        reload()
        // After a job that succeeded or was cancelled, a store still flagged for recovery starts a
        // recovery job. A failed job does not, so a failing recovery is not retried in a loop
        // here.
        if (
            info.state.isFinished &&
                storage.modpackStore().recoveryRequired &&
                info.state != WorkInfo.State.FAILED
        ) {
            enqueue("recover")
        }
    }
}
