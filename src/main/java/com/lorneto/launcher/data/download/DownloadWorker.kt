/*
 * Runs one download session as a WorkManager job: it loads the session saved under this work's id,
 * takes a storage lease and feeds the session's files through a DownloadQueue into the session's
 * destination. For the client destination, modpack changes are undone before the queue runs and
 * reapplied afterwards, and a JSON report is written. The queue calls back into storage for
 * targets, part files, cache receipts and accepted checksum warnings, and it rechecks the shared
 * session file so a replaced or cancelled session stops the run. Progress goes out through
 * setProgress, and errors become a DownloadError name in the output data or a retry.
 */
package com.lorneto.launcher.data.download

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.lorneto.launcher.R
import com.lorneto.launcher.data.cache.Crc32CacheHash
import com.lorneto.launcher.data.cache.CrcWarningAllowances
import com.lorneto.launcher.data.modpacks.ResumeIdentity
import com.lorneto.launcher.data.repository.HttpsDownloadRepository
import com.lorneto.launcher.data.storage.DownloadDestination
import com.lorneto.launcher.data.storage.GameStorageManager
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class DownloadWorker(
    context: Context,
    parameters: WorkerParameters
) : CoroutineWorker(context, parameters) {

    /**
     * The job file is keyed by this work's id, so an inactive session fails as CANCELLED without
     * retrying. If no lease is available, the result is a retry instead of running beside another
     * holder. The lease is closed by use whether runDownload returns or throws.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val storage = GameStorageManager(applicationContext)
        try {
            storage.ensureDirectories()
            val session = DownloadSession.decode(storage.readAtomic(storage.jobFile(id.toString())))
            if (!session.isActiveFor(id.toString())) return@withContext failure(DownloadError.CANCELLED)
            val lease = storage.tryAcquireLease() ?: return@withContext Result.retry()
            lease.use { runDownload(storage, session) }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            errorResult(error)
        }
    }

    private suspend fun runDownload(
        storage: GameStorageManager,
        session: DownloadSession
    ): Result {
        // The worker becomes a foreground job before any recovery or network work starts.
        setForeground(foregroundInfo())
        val modpacks = storage.modpackStore()
        if (session.destination == DownloadDestination.CLIENT) {
            // NonCancellable lets recovery and the restoring of originals both finish, even if the
            // work is stopped partway.
            withContext(NonCancellable) {
                modpacks.recover()
                modpacks.restoreOriginals(true)
            }
        }
        val repository = HttpsDownloadRepository(applicationContext, storage)
        // A missing or unreadable warnings file reaches decode as null instead of aborting the
        // download.
        val crcAllowances = CrcWarningAllowances.decode(
            runCatching { storage.readAtomic(storage.crcWarningsFile) }.getOrNull()
        )
        // Captured here so that the hashing and receipt callbacks, which run inside the queue, can
        // check cancellation of this worker's coroutine.
        val context = currentCoroutineContext()
        // The !! on sizeBytes means both checksum callbacks throw for a manifest entry without a
        // size. An accepted warning rewrites the whole allowance set to disk each time, so earlier
        // acceptances persist across runs.
        val queue = DownloadQueue(
            repository = repository,
            targetFile = { file -> storage.targetFile(session.destination, file.path) },
            partFile = { file -> storage.partFile(session.destination, file) },
            hasSpace = storage::hasSpace,
            commit = storage::commitPart,
            ensureSessionActive = { ensureSessionActive(storage, session) },
            previouslyAccepted = { file, local ->
                crcAllowances.accepts(
                    file.path,
                    file.sizeBytes!!,
                    file.crc32,
                    Crc32CacheHash.hash(local) { context.ensureActive() }
                )
            },
            recordWarning = { file, local ->
                crcAllowances.record(
                    file.path,
                    file.sizeBytes!!,
                    file.crc32,
                    Crc32CacheHash.hash(local) { context.ensureActive() }
                )
                storage.writeAtomic(storage.crcWarningsFile, crcAllowances.encode())
            },
            matchesReceipt = { file, path ->
                storage.cacheReceipts().matches(file.path, file.cacheRevision, path) { context.ensureActive() }
            },
            // Keeps a file from an earlier revision when the server confirms it is unchanged.
            confirmReceipt = { file, path ->
                val receipts = storage.cacheReceipts()
                receipts.previousIdentity(file.path, file.url, path, { context.ensureActive() })
                    ?.takeIf { repository.confirmsUnchanged(file, it) }
                    ?.also { identity ->
                        receipts.record(file.path, file.cacheRevision, path, identity, { context.ensureActive() })
                    } != null
            },
            saveReceipt = { file, path ->
                val partFile = storage.partFile(session.destination, file)
                val identity = runCatching {
                    // The identity sidecar sits beside the part file as "<part
                    // name>.identity.json". It is kept only if it matches the file's url, size and
                    // sha256. Otherwise the receipt is recorded with a null identity.
                    ResumeIdentity.decode(storage.readAtomic(File(partFile.parentFile, "${partFile.name}.identity.json")))
                }.getOrNull()?.takeIf { it.matches(file.url, file.sizeBytes, file.sha256) }
                storage.cacheReceipts().record(
                    file.path,
                    file.cacheRevision,
                    path,
                    identity,
                    { context.ensureActive() }
                )
            },
            publish = ::publish
        )
        // The result carries the final counters and the paths the queue skipped.
        val result = queue.run(session.files, session.destination)
        // Rechecked after the queue so a session replaced during the last file produces no report
        // and no success.
        ensureSessionActive(storage, session)
        if (session.destination == DownloadDestination.CLIENT) {
            // The report is written only for the client destination and lists skipped paths as a
            // JSON array.
            storage.writeAtomic(
                storage.downloadReportFile,
                JSONObject()
                    .put("workId", session.workId)
                    .put("finishedAt", System.currentTimeMillis())
                    .put("processedFiles", result.progress.processedFiles)
                    .put("completedFiles", result.progress.completedFiles)
                    .put("crcWarnings", result.progress.checksumWarnings)
                    .put("skippedPaths", JSONArray(result.skippedPaths))
                    .toString()
            )
            // Reapplying modpacks is shielded from cancellation for the same reason as the earlier
            // restore.
            withContext(NonCancellable) {
                modpacks.reapplyAfterBaseUpdate(storage.modpackEnvironment())
            }
        }
        return Result.success(workDataOf(
            "destination" to session.destination.name,
            "crcWarnings" to result.progress.checksumWarnings,
            "skipped" to result.progress.skippedFiles
        ))
    }

    /**
     * Unlike doWork, this reads the shared session file, not the per-work job file. A read or
     * decode error counts as cancelled, and so does a session that is active for another work id.
     */
    private suspend fun ensureSessionActive(storage: GameStorageManager, expected: DownloadSession) {
        currentCoroutineContext().ensureActive()
        val current = try {
            DownloadSession.decode(storage.readAtomic(storage.sessionFile))
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            null
        }
        if (current == null || !current.isActiveFor(expected.workId)) {
            throw DownloadException(DownloadError.CANCELLED)
        }
    }

    /**
     * Unknown total, speed and remaining time are published as -1. For example, a null totalBytes
     * appears as "total" = -1.
     */
    private suspend fun publish(progress: DownloadProgress, phase: String) {
        setProgress(workDataOf(
            "phase" to phase,
            "file" to progress.file,
            "bytes" to progress.downloadedBytes,
            "total" to (progress.totalBytes ?: -1L),
            "speed" to (progress.bytesPerSecond ?: -1L),
            "remaining" to (progress.remainingSeconds ?: -1L),
            "completed" to progress.completedFiles,
            "count" to progress.totalFiles,
            "crcWarnings" to progress.checksumWarnings,
            "skipped" to progress.skippedFiles,
            "skipBytes" to progress.skippedBytes
        ))
    }

    /**
     * The channel is created on every call. Recreating an existing channel with the same id does
     * not add a second one. The cancel action uses WorkManager's cancel intent for this work id.
     */
    private fun foregroundInfo(): ForegroundInfo {
        val notificationManager = applicationContext.getSystemService(NotificationManager::class.java)
        notificationManager?.createNotificationChannel(
            NotificationChannel(CHANNEL, "Загрузки Yankyzz", NotificationManager.IMPORTANCE_LOW)
        )
        val notification = NotificationCompat.Builder(applicationContext, CHANNEL)
            .setSmallIcon(R.drawable.ic_download_notification)
            .setContentTitle("Yankyzz Launcher")
            .setContentText("Загрузка и проверка файлов. Прогресс доступен в лаунчере.")
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .addAction(
                android.R.drawable.ic_delete,
                "Отмена",
                WorkManager.getInstance(applicationContext).createCancelPendingIntent(id)
            )
            .build()
        // From Android Q on, the data-sync foreground service type is passed along with
        // notification id 3001.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(3001, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            ForegroundInfo(3001, notification)
        }
    }

    /**
     * Argument and JSON errors are reported as INVALID_MANIFEST. Retries stop once runAttemptCount
     * reaches 3: for example, runs with counts 0, 1 and 2 may retry, and the run with count 3
     * fails.
     */
    private fun errorResult(error: Exception): Result {
        val downloadError = when (error) {
            is IllegalArgumentException, is JSONException -> DownloadError.INVALID_MANIFEST
            else -> DownloadError.fromException(error)
        }
        return if (downloadError.retryable && runAttemptCount < 3) Result.retry() else failure(downloadError)
    }

    /**
     * Observers receive the enum constant's name under the "error" key.
     */
    private fun failure(error: DownloadError): Result = Result.failure(
        workDataOf("error" to error.name)
    )

    companion object {
        private const val CHANNEL = "yankyzz_downloads"
        // Public so that callers can use this name when enqueuing or observing the download work.
        const val WORK_NAME = "yankyzz-download"
    }
}
