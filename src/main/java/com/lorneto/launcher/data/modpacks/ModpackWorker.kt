package com.lorneto.launcher.data.modpacks

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.lorneto.launcher.data.download.DownloadException
import com.lorneto.launcher.data.model.DownloadFile
import com.lorneto.launcher.data.repository.FileVerification
import com.lorneto.launcher.data.repository.HttpsDownloadRepository
import com.lorneto.launcher.data.storage.GameStorageManager
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Runs the modpack operation ModpackManager queued under "yankyzz-modpacks": the input "action" is
 * install, restore or recover. An install reads its spec from modpacks/<work id>.json, downloads
 * the archive, checks and unpacks it through ModpackArchive into the store's payload and applies it
 * with ModpackStore. Client files are changed only under the storage lease; while the game or a
 * cache download holds it, the work retries. Progress goes out as packId, phase, bytes, total,
 * speed, completed and count, and a failure carries its text under "message".
 */
class ModpackWorker(
    context: Context,
    parameters: WorkerParameters
) : CoroutineWorker(context, parameters) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val storage = GameStorageManager(applicationContext)
        var packId = ""
        try {
            storage.ensureDirectories()
            val store = storage.modpackStore()
            val context = currentCoroutineContext()
            val check = { context.ensureActive() }
            when (inputData.getString("action")) {
                "install" -> {
                    val specFile = File(storage.modpacksDirectory, "$id.json")
                    val spec = ModpackCatalogParser.decode(JSONObject(storage.readAtomic(specFile)))
                    packId = spec.id
                    val count = spec.files.size
                    val archive = store.part(spec)
                    val download = DownloadFile(archive.name, spec.archiveUrl, spec.archiveSize, spec.archiveSha256)
                    val repository = HttpsDownloadRepository(applicationContext, storage)
                    // A complete archive left by an earlier attempt is not fetched again; a partial
                    // one is resumed.
                    if (repository.verify(download, archive) != FileVerification.VALID) {
                        repository.download(download, archive) {
                            setProgress(progress(packId, "downloading", it.downloadedBytes, spec.archiveSize, it.bytesPerSecond ?: 0, 0, count))
                        }
                    }
                    setProgress(progress(packId, "verifying", spec.archiveSize, spec.archiveSize, 0, 0, count))
                    val payload = store.payload(spec)
                    payload.deleteRecursively()
                    ModpackArchive.extract(archive, spec, payload, storage::hasSpace, check) { done, total ->
                        setProgressAsync(progress(packId, "extracting", spec.archiveSize, spec.archiveSize, 0, done, total))
                    }
                    val lease = storage.tryAcquireLease() ?: return@withContext Result.retry()
                    lease.use {
                        setProgress(progress(packId, "applying", spec.archiveSize, spec.archiveSize, 0, count, count))
                        store.install(spec, storage.modpackEnvironment())
                    }
                    archive.delete()
                    specFile.delete()
                }
                "restore" -> {
                    val lease = storage.tryAcquireLease() ?: return@withContext Result.retry()
                    lease.use {
                        setProgress(progress(packId, "applying"))
                        store.restoreOriginals()
                    }
                }
                "recover" -> {
                    val lease = storage.tryAcquireLease() ?: return@withContext Result.retry()
                    lease.use {
                        setProgress(progress(packId, "recovering"))
                        store.recover()
                    }
                }
                else -> throw IllegalArgumentException("Неизвестная операция со сборкой")
            }
            Result.success(workDataOf("packId" to packId))
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Network errors that may pass are retried up to three attempts, like cache downloads.
            if (error is DownloadException && error.reason.retryable && runAttemptCount < 3) {
                Result.retry()
            } else {
                val message = if (error is DownloadException) error.reason.message else error.message
                Result.failure(workDataOf("packId" to packId, "message" to (message ?: "Не удалось установить сборку.")))
            }
        }
    }

    private fun progress(
        packId: String,
        phase: String,
        bytes: Long = 0,
        total: Long = 0,
        speed: Long = 0,
        completed: Int = 0,
        count: Int = 0
    ): Data = workDataOf(
        "packId" to packId,
        "phase" to phase,
        "bytes" to bytes,
        "total" to total,
        "speed" to speed,
        "completed" to completed,
        "count" to count
    )
}
