/*
 * Collects WorkManager updates for the session's job and turns each one into a DownloadState. The
 * last parsed progress is kept, so states without fresh progress still show figures. Updates are
 * ignored once another session replaces this one.
 */
package com.lorneto.launcher.data.download

import androidx.work.WorkInfo
import java.util.UUID

// Mirrors the WorkManager job of the current session into the download state.
internal suspend fun DownloadManager.bindSession(session: DownloadSession?) {
  if (session == null) return
  val id = UUID.fromString(session.workId)
  // Collection suspends for as long as the flow emits, and each emission is skipped unless this
  // session is still the current one.
  workManager.getWorkInfoByIdFlow(id).collect { info ->
    if (sessions.value != session) return@collect
    val progress = info?.progress
    // A bytes value of -1 marks absent progress, so lastProgress is replaced only by real reports;
    // negative totals, non-positive speeds and negative remaining times become null.
    if (progress != null && progress.getLong("bytes", -1) >= 0) {
      lastProgress = DownloadProgress(
        file = progress.getString("file").orEmpty(),
        downloadedBytes = progress.getLong("bytes", 0),
        totalBytes = progress.getLong("total", -1).takeIf { it >= 0 },
        bytesPerSecond = progress.getLong("speed", -1).takeIf { it > 0 },
        remainingSeconds = progress.getLong("remaining", -1).takeIf { it >= 0 },
        completedFiles = progress.getInt("completed", 0),
        totalFiles = progress.getInt("count", 0),
        checksumWarnings = progress.getInt("crcWarnings", 0),
        skippedFiles = progress.getInt("skipped", 0),
        skippedBytes = progress.getLong("skipBytes", 0),
      )
    }
    // The branch order sets priority: the user's intent overrides the job state, and a missing
    // WorkInfo counts as a lost connection. A job that is not running, for example one enqueued
    // again after an attempt where runAttemptCount is above zero, shows as Checking with the
    // offline flag.
    mutableState.value = when {
      session.intent == "paused" -> DownloadState.Paused(lastProgress.copy(bytesPerSecond = null, remainingSeconds = null))
      session.intent == "cancelled" -> DownloadState.Cancelled
      info == null -> DownloadState.Failed(DownloadError.CONNECTION)
      info.state == WorkInfo.State.SUCCEEDED -> {
        val warnings = info.outputData.getInt("crcWarnings", 0)
        DownloadState.Completed(session.destination, checksumWarnings = warnings, skippedFiles = info.outputData.getInt("skipped", 0))
      }
      info.state == WorkInfo.State.CANCELLED -> DownloadState.Cancelled
      info.state == WorkInfo.State.FAILED ->
        DownloadState.Failed(DownloadError.fromCode(info.outputData.getString("error")))
      info.state != WorkInfo.State.RUNNING ->
        DownloadState.Checking(!repository.hasInternet(), info.runAttemptCount > 0, lastProgress)
      progress?.getString("phase") == "verifying" -> DownloadState.Verifying(lastProgress)
      progress?.getString("phase") == "downloading" -> DownloadState.Downloading(lastProgress)
      else -> DownloadState.Checking(progress = lastProgress)
    }
  }
}
