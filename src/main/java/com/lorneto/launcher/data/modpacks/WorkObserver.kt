package com.lorneto.launcher.data.modpacks

import androidx.work.WorkInfo
import java.util.UUID
import kotlinx.coroutines.flow.update

internal suspend fun ModpackManager.observeWork(id: String) {
    val workId = runCatching { UUID.fromString(id) }.getOrNull() ?: return
    work.getWorkInfoByIdFlow(workId).collect { info ->
        // Ignore updates for jobs that are no longer the current one.
        if (info == null || id != jobId.value) return@collect
        val p = info.progress
        mutable.update { s ->
            s.copy(
                operationId =
                    p.getString("packId") ?: info.outputData.getString("packId") ?: s.operationId,
                phase =
                    when (info.state) {
                        WorkInfo.State.SUCCEEDED -> "success"
                        WorkInfo.State.FAILED -> "error"
                        WorkInfo.State.CANCELLED -> "cancelled"
                        WorkInfo.State.RUNNING -> p.getString("phase") ?: "queued"
                        else -> if (info.runAttemptCount > 0) "waiting" else "queued"
                    },
                bytes = p.getLong("bytes", s.bytes),
                total = p.getLong("total", s.total),
                speed = p.getLong("speed", 0),
                completed = p.getInt("completed", 0),
                count = p.getInt("count", 0),
                error =
                    if (info.state == WorkInfo.State.FAILED)
                        info.outputData.getString("message") ?: "Не удалось установить сборку."
                    else null,
            )
        }
        reload()
        if (
            info.state.isFinished &&
                storage.modpackStore().recoveryRequired &&
                info.state != WorkInfo.State.FAILED
        ) {
            enqueue("recover")
        }
    }
}
