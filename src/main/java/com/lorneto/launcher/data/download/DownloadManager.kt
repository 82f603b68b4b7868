/*
 * Runs at most one background download job through WorkManager, plus separate cache integrity
 * checks. start validates the files, writes the session to a per-job file and to the shared
 * session file, and enqueues unique work. bind reloads that session from disk and rebuilds
 * progress by verifying what is already on disk, then follows each later session value. pause and
 * cancel record an intent in the session before cancelling the work, and resume or retry start
 * again from it. operationMutex serialises the operations that change the session; checkMutex
 * serialises checkFiles and checkHashCache, which publish through fileCheck and can return a
 * remembered result.
 */
package com.lorneto.launcher.data.download

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.google.common.util.concurrent.ListenableFuture
import com.lorneto.launcher.data.cache.CacheFileStatus
import com.lorneto.launcher.data.cache.CacheHashAlgorithm
import com.lorneto.launcher.data.cache.CacheIntegrityVerifier
import com.lorneto.launcher.data.cache.CacheManifestRepository
import com.lorneto.launcher.data.cache.CachePlan
import com.lorneto.launcher.data.cache.CdnUnavailableFiles
import com.lorneto.launcher.data.cache.Crc32CacheHash
import com.lorneto.launcher.data.cache.CrcWarningAllowances
import com.lorneto.launcher.data.model.DownloadFile
import com.lorneto.launcher.data.model.LauncherManifest
import com.lorneto.launcher.data.model.ManifestValidator
import com.lorneto.launcher.data.modpacks.ModpackEnvironment
import com.lorneto.launcher.data.repository.FileVerification
import com.lorneto.launcher.data.repository.HttpsDownloadRepository
import com.lorneto.launcher.data.storage.DownloadDestination
import com.lorneto.launcher.data.storage.GameStorageManager
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The Context is only used to build application-context WorkManager and repository instances, so
 * no field holds the caller's context.
 */
class DownloadManager(
    context: Context,
    private val storage: GameStorageManager,
) {
    internal val workManager = WorkManager.getInstance(context.applicationContext)
    internal val repository = HttpsDownloadRepository(context.applicationContext, storage)
    /**
     * Held by bind's restore, start, stop and clearTemporaryFiles, so the session file, sessions
     * and the WorkManager queue change together.
     */
    private val operationMutex = Mutex()
    /**
     * checkFiles only tries this lock and returns null when it is busy. checkHashCache waits for
     * it. start takes it briefly for CLIENT downloads to drop remembered check results.
     */
    private val checkMutex = Mutex()
    /**
     * Null means there is no session. bind's collector reacts to each new value, and stop and
     * resume read it.
     */
    internal val sessions = MutableStateFlow<DownloadSession?>(null)
    internal val mutableState = MutableStateFlow<DownloadState>(DownloadState.Idle)
    val state: StateFlow<DownloadState> = mutableState.asStateFlow()
    private val mutableCheck = MutableStateFlow<FileCheckState>(FileCheckState.Idle)
    val fileCheck: StateFlow<FileCheckState> = mutableCheck.asStateFlow()
    /**
     * Written from IO coroutines and read when building the Checking and Paused states.
     */
    @Volatile internal var lastProgress = DownloadProgress()
    private val checkReuse = CacheCheckReuse()
    /**
     * Completed when bind's restore block ends, including when it throws, so startHashCache and
     * awaitRestored wait for the restore to finish.
     */
    private val restored = CompletableDeferred<Unit>()
    private var observer: Job? = null

    fun bind(scope: CoroutineScope) {
        // A second bind while the observer is still active does nothing. Once that job has ended,
        // a new call starts another observer.
        if (observer?.isActive == true) return
        observer = scope.launch(Dispatchers.IO) {
            // Restore the persisted session and its progress before observing session changes.
            try {
                operationMutex.withLock {
                    // Reads disk only when no session is in memory, so a session published by an
                    // earlier start is kept.
                    if (sessions.value == null) {
                        val restoredSession = runCatching {
                            DownloadSession.decode(storage.readAtomic(storage.sessionFile))
                        }
                        sessions.value = restoredSession.getOrNull()
                        // A failed read with no session file on disk just leaves no session. Only
                        // an existing file that fails to read or decode sets
                        // Failed(INVALID_MANIFEST).
                        if (restoredSession.isFailure && storage.sessionFile.isFile) {
                            mutableState.value =
                                DownloadState.Failed(DownloadError.INVALID_MANIFEST)
                        }
                    }
                    sessions.value?.let { session ->
                        var completed = 0
                        var downloaded = 0L
                        var warnings = 0
                        session.files.forEach { file ->
                            val destination = if (session.destination == DownloadDestination.CLIENT) {
                                storage.baseCacheFile(file.path)
                            } else {
                                storage.targetFile(session.destination, file.path)
                            }
                            // Any verification error other than cancellation counts the file as
                            // unfinished instead of aborting the restore.
                            val status = try {
                                repository.verify(file, destination)
                            } catch (error: CancellationException) {
                                throw error
                            } catch (error: Exception) {
                                null
                            }
                            val warning = status != null && DownloadVerificationPolicy.isCrcWarning(
                                file,
                                session.destination,
                                status,
                            )
                            // A file counts as completed when it verifies, when its mismatch is a
                            // tolerated CRC warning, or when only its size could be checked and
                            // the cache receipts match its path and cacheRevision.
                            if (
                                status == FileVerification.VALID ||
                                warning ||
                                (
                                    status == FileVerification.SIZE_ONLY &&
                                        storage.cacheReceipts().matches(
                                            file.path,
                                            file.cacheRevision,
                                            destination,
                                        )
                                    )
                            ) {
                                completed++
                                downloaded += destination.length()
                                if (warning) warnings++
                            } else {
                                // Unfinished files add the bytes already in their part file. For
                                // example, a file with 40 bytes in its part file adds 40 to
                                // downloaded.
                                downloaded +=
                                    storage.partFile(session.destination, file).length()
                            }
                        }
                        // Total bytes are reported only when every size is known. Sizes 10 and
                        // null give a null total, not 10.
                        val totalKnown = session.files.all { it.sizeBytes != null }
                        lastProgress = DownloadProgress(
                            downloadedBytes = downloaded,
                            totalBytes = session.files.takeIf { totalKnown }
                                ?.sumOf { it.sizeBytes ?: 0L },
                            completedFiles = completed,
                            totalFiles = session.files.size,
                            checksumWarnings = warnings,
                        )
                    }
                }
            } finally {
                restored.complete(Unit)
            }
            // collectLatest cancels the previous bindSession when a new session arrives, so only
            // the newest session is followed.
            sessions.collectLatest { session ->
                if (session == null) return@collectLatest
                // A workId that is not a UUID cannot be looked up in WorkManager. Such a session
                // is persisted and published as cancelled, and the state becomes Failed(UNKNOWN).
                runCatching { UUID.fromString(session.workId) }
                    .getOrElse {
                        storage.writeAtomic(
                            storage.sessionFile,
                            session.copy(intent = "cancelled").encode(),
                        )
                        sessions.value = session.copy(intent = "cancelled")
                        mutableState.value = DownloadState.Failed(DownloadError.UNKNOWN)
                        return@collectLatest
                    }
                // Follows this session's work: its progress, the pause or cancel recorded by
                // stop(), and the worker's result.
                bindSession(session)
            }
        }
    }

    /**
     * Empty or invalid files set Failed(INVALID_MANIFEST) and return false. Unfinished work under
     * the unique name also returns false, but leaves the state unchanged.
     */
    suspend fun start(
        files: List<DownloadFile>,
        destination: DownloadDestination = DownloadDestination.CLIENT,
    ): Boolean = withContext(Dispatchers.IO) {
        operationMutex.withLock {
            if (
                files.isEmpty() ||
                ManifestValidator.validateFiles(
                    files,
                    allowUnknownSize = destination == DownloadDestination.LAUNCHER,
                ).isNotEmpty()
            ) {
                mutableState.value = DownloadState.Failed(DownloadError.INVALID_MANIFEST)
                return@withContext false
            }
            val activeWorks = awaitResult(
                workManager.getWorkInfosForUniqueWork("yankyzz-download"),
            )
            // Any unfinished work under this name blocks a new start. Work that has finished in
            // any way does not.
            if (activeWorks.any { !it.state.isFinished }) {
                return@withContext false
            }
            // A client download changes the cache, so the remembered check result and the shown
            // check state are dropped.
            if (destination == DownloadDestination.CLIENT) checkMutex.withLock {
                checkReuse.clear()
                mutableCheck.value = FileCheckState.Idle
            }
            // The worker waits for a connected network and retries with exponential backoff that
            // starts at 10 seconds.
            val request = OneTimeWorkRequestBuilder<DownloadWorker>()
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
                .build()
            // The work request id is used as the session's workId. This is how stop and bind find
            // the session's work in WorkManager.
            val session = DownloadSession(
                workId = request.id.toString(),
                destination = destination,
                files = files.toList(),
            )
            // Both files are written before the work is enqueued, so the session is on disk before
            // the work exists.
            storage.writeAtomic(storage.jobFile(session.workId), session.encode())
            storage.writeAtomic(storage.sessionFile, session.encode())
            lastProgress = DownloadProgress(
                totalBytes = files.takeIf { it.all { file -> file.sizeBytes != null } }
                    ?.sumOf { it.sizeBytes ?: 0L },
                totalFiles = files.size,
            )
            // The enqueue operation's result is awaited. A failed enqueue therefore throws from
            // start before the session is published.
            awaitResult(
                workManager.enqueueUniqueWork(
                    "yankyzz-download",
                    ExistingWorkPolicy.KEEP,
                    request,
                ).result,
            )
            // Publishing the session wakes bind's collector, which then follows this work.
            sessions.value = session
            mutableState.value =
                DownloadState.Checking(
                    waitingForNetwork = !repository.hasInternet(),
                    progress = lastProgress,
                )
            true
        }
    }

    /**
     * Downloads one LAUNCHER file, so its size may be unknown.
     */
    suspend fun startLauncherUpdate(manifest: LauncherManifest): Boolean = start(
        files = listOf(
            DownloadFile(
                name = "YankyzzLauncher.apk",
                url = manifest.launcherApkUrl,
                sizeBytes = manifest.launcherSize,
                sha256 = manifest.launcherSha256,
            ),
        ),
        destination = DownloadDestination.LAUNCHER,
    )

    suspend fun startHashCache(
        plan: CachePlan,
        base: String,
    ): Boolean {
        // Waits for bind's restore, so the stored session is loaded before a new cache download
        // replaces it.
        restored.await()
        return start(cacheDownloads(plan, base))
    }

    /**
     * True only when the in-memory session is a CLIENT session whose file list equals the list
     * this plan and base produce.
     */
    fun completedCurrentPlan(
        plan: CachePlan,
        base: String,
    ): Boolean {
        val current = sessions.value ?: return false
        return current.destination == DownloadDestination.CLIENT &&
            current.files == cacheDownloads(plan, base)
    }

    suspend fun awaitRestored() = restored.await()

    suspend fun pause() = stop(intent = "paused")

    suspend fun cancel() = stop(intent = "cancelled")

    /**
     * Does nothing when there is no session. A pause of work that has already finished is ignored,
     * but a cancel still records the cancelled intent and cancels the work.
     */
    private suspend fun stop(intent: String) = withContext(Dispatchers.IO) {
        operationMutex.withLock {
            val current = sessions.value ?: return@withLock
            // If WorkManager has no info for this id, alreadyFinished is false.
            val workInfo = awaitResult(workManager.getWorkInfoById(UUID.fromString(current.workId)))
            val alreadyFinished = workInfo?.state?.isFinished == true
            if (alreadyFinished && intent == "paused") return@withLock
            // The intent is persisted and published before the work is cancelled, so the recorded
            // pause or cancel is in place when the work stops.
            val stopping = current.copy(intent = intent)
            storage.writeAtomic(storage.sessionFile, stopping.encode())
            sessions.value = stopping
            awaitResult(workManager.cancelWorkById(UUID.fromString(current.workId)).result)
            mutableState.value = if (intent == "paused") {
                // The copy keeps the first three progress fields and sets the fourth and fifth
                // positional fields to null. Any later fields keep their values.
                DownloadState.Paused(
                    lastProgress.let { progress ->
                        progress.copy(
                            progress.file,
                            progress.downloadedBytes,
                            progress.totalBytes,
                            null,
                            null,
                        )
                    },
                )
            } else {
                DownloadState.Cancelled
            }
        }
    }

    /**
     * Does nothing when there is no session. A CLIENT session given a plan is rebuilt from that
     * plan through startHashCache. Otherwise the stored files and destination are started again,
     * and start's Boolean result is discarded.
     */
    suspend fun resume(
        plan: CachePlan? = null,
        cacheBase: String = "",
    ) {
        val current = sessions.value ?: return
        if (current.destination == DownloadDestination.CLIENT && plan != null) startHashCache(
            plan,
            cacheBase,
        ) else start(
            current.files,
            current.destination,
        )
    }

    suspend fun retry(
        plan: CachePlan? = null,
        cacheBase: String = "",
    ) = resume(plan, cacheBase)

    /**
     * Throws DownloadException(BUSY) when download work is unfinished or the storage lease cannot
     * be taken. The session is forgotten and the state returns to Idle only after the clear
     * succeeds.
     */
    suspend fun clearTemporaryFiles() = withContext(Dispatchers.IO) {
        operationMutex.withLock {
            val active = awaitResult(
                workManager.getWorkInfosForUniqueWork("yankyzz-download"),
            )
            if (active.any { !it.state.isFinished }) throw DownloadException(DownloadError.BUSY)
            // use closes the lease once clearing ends, whether or not the clear succeeds.
            storage.tryAcquireLease()?.use { storage.clearTemporaryFiles() }
                ?: throw DownloadException(DownloadError.BUSY)
            sessions.value = null
            mutableState.value = DownloadState.Idle
        }
    }

    /**
     * Returns null right away when another check holds checkMutex, and also on failure, in which
     * case fileCheck becomes Failed.
     */
    suspend fun checkFiles(files: List<DownloadFile>): FileCheckSummary? = withContext(
        Dispatchers.IO,
    ) {
        if (!checkMutex.tryLock()) return@withContext null
        var lease: AutoCloseable? = null
        try {
            lease = storage.tryAcquireLease() ?: throw DownloadException(DownloadError.BUSY)
            // The modpack store is recovered before base cache files are read.
            storage.modpackStore().recover()
            // This check never remembers its result, so any older remembered result is dropped.
            checkReuse.clear()
            if (ManifestValidator.validateFiles(files, allowUnknownSize = false).isNotEmpty()) {
                throw DownloadException(DownloadError.INVALID_MANIFEST)
            }
            var ready = 0
            var damaged = 0
            var missing = 0
            mutableCheck.value = FileCheckState.Checking(0, files.size)
            files.forEach { file ->
                when (
                    repository.verify(file, storage.baseCacheFile(file.path))
                ) {
                    // Only MISSING counts as missing; every other status except VALID counts as
                    // damaged. ready counts every file checked.
                    FileVerification.VALID -> Unit
                    FileVerification.MISSING -> missing++
                    else -> damaged++
                }
                ready++
                mutableCheck.value = FileCheckState.Checking(ready, files.size)
            }
            FileCheckSummary(
                checked = ready,
                total = files.size,
                damaged = damaged,
                missing = missing,
            ).also { mutableCheck.value = FileCheckState.Completed(it) }
        } catch (error: CancellationException) {
            // Cancellation is rethrown, and the finally block still releases the lease and the
            // mutex.
            throw error
        } catch (error: Exception) {
            mutableCheck.value = FileCheckState.Failed(DownloadError.fromException(error))
            null
        } finally {
            // lease is null when it was never acquired.
            lease?.close()
            checkMutex.unlock()
        }
    }

    /**
     * Returns null while download work is checking, downloading or verifying, and on failure. A
     * forced check skips the early reuse below.
     */
    suspend fun checkHashCache(
        plan: CachePlan,
        force: Boolean = false,
    ): FileCheckSummary? = withContext(Dispatchers.IO) {
        checkMutex.lock()
        var lease: AutoCloseable? = null
        try {
            if (cacheWorkRunning()) return@withContext null
            // This preview pass reads the store without the lease or recovery. Its only use is
            // deciding whether a remembered result can be returned cheaply.
            val previewModpacks = storage.modpackStore()
            val previewRegistry = previewModpacks.registry()
            val previewEnvironment = ModpackEnvironment
                .from(plan, clientVersion = "16.21.0")
            val previewReceipts = storage.cacheReceipts()
            // The tracked list covers every base file plus the receipt, warning, report, session,
            // registry and journal files whose contents feed the summary.
            val previewTrackedFiles = plan.entries
                .map { previewModpacks.baseFile(it.relativePath, previewRegistry) } +
                listOf(
                    storage.cacheReceiptDirectory,
                    storage.crcWarningsFile,
                    storage.downloadReportFile,
                    storage.sessionFile,
                    previewModpacks.registryFile,
                    previewModpacks.journalFile,
                )
            // Reuse the previous result when nothing tracked has changed since the last check.
            if (
                !force &&
                !previewModpacks.recoveryRequired &&
                previewRegistry.suspended == null &&
                previewRegistry.active?.let { previewEnvironment.problem(it.spec) } == null
            ) {
                // Early reuse is reached only when the check is not forced, no recovery is
                // pending, no pack is suspended and the active pack reports no problem with this
                // plan.
                val snapshot = checkReuse.snapshot(plan, previewTrackedFiles)
                checkReuse.resultFor(snapshot, force = false)?.let { reused ->
                    mutableCheck.value = FileCheckState.Completed(reused)
                    return@withContext reused
                }
            }
            // The real check needs the storage lease and throws BUSY without it. The catch below
            // turns that into a Failed state.
            lease = storage.tryAcquireLease() ?: throw DownloadException(DownloadError.BUSY)
            val modpacks = storage.modpackStore()
            modpacks.recover()
            val environment = ModpackEnvironment.from(
                plan,
                clientVersion = "16.21.0",
            )
            val recoveredRegistry = modpacks.registry()
            // When the active modpack reports a problem with this plan's environment, its
            // originals are restored with the pack suspended, and then reapplyAfterBaseUpdate
            // runs.
            if (
                recoveredRegistry.active?.let { environment.problem(it.spec) } != null
            ) {
                modpacks.restoreOriginals(suspendForUpdate = true)
                modpacks.reapplyAfterBaseUpdate(environment)
            }
            // The registry is read again because the step above may have changed which base files
            // are active.
            val registry = modpacks.registry()
            val fileMap = plan.entries.associate {
                it.relativePath to modpacks.baseFile(it.relativePath, registry)
            }
            val trackedFiles = fileMap.values.toList() +
                listOf(
                    storage.cacheReceiptDirectory,
                    storage.crcWarningsFile,
                    storage.downloadReportFile,
                    storage.sessionFile,
                    modpacks.registryFile,
                    modpacks.journalFile,
                )
            // Taken before hashing and later stored together with the snapshot taken after it.
            val snapshotBefore = checkReuse.snapshot(plan, trackedFiles)
            // A second reuse is tried only when no download work is running and a Completed result
            // is showing; here force is passed through.
            if (
                !cacheWorkRunning() &&
                mutableCheck.value is FileCheckState.Completed
            ) {
                checkReuse.resultFor(snapshotBefore, force)?.let { reused ->
                    return@withContext reused
                }
            }
            checkReuse.clear()
            var checked = 0
            var corrupted = 0
            var missing = 0
            var warnings = 0
            var pendingWarnings = 0
            var deferredMissing = 0
            var sizeVerified = 0
            var receiptMissing = 0
            // Both stores tolerate a missing or unreadable file, because a failed read is passed
            // on as null.
            val allowances = CrcWarningAllowances.decode(
                runCatching { storage.readAtomic(storage.crcWarningsFile) }.getOrNull(),
            )
            val reportedBrokenFiles = CdnUnavailableFiles
                .decode(
                    report = runCatching {
                        storage.readAtomic(storage.downloadReportFile)
                    }.getOrNull(),
                    session = runCatching {
                        storage.readAtomic(storage.sessionFile)
                    }.getOrNull(),
                )
            // Captured so the hashing callback can check for cancellation inside each file's CRC
            // loop.
            val context = coroutineContext
            // Keeps the CRC computed for the last hashed file so warnings can be matched to it.
            var lastActuallyHashed = ""
            val algorithm = CacheHashAlgorithm { file ->
                Crc32CacheHash.hash(file) { context.ensureActive() }
                    .also { lastActuallyHashed = it }
            }
            mutableCheck.value = FileCheckState.Checking(0, plan.entries.size)
            plan.entries.forEach { entry ->
                coroutineContext.ensureActive()
                val file = fileMap.getValue(entry.relativePath)
                when (CacheIntegrityVerifier.inspect(
                    entry,
                    file,
                    algorithm,
                )) {
                    CacheFileStatus.VALID -> Unit

                    // Every missing entry counts in missing. deferredMissing additionally counts
                    // entries that are truly absent and reported as unavailable for this plan's
                    // revision.
                    CacheFileStatus.MISSING -> {
                        missing++
                        if (
                            !file.exists() &&
                            reportedBrokenFiles.allows(entry, plan.revision)
                        ) deferredMissing++
                    }

                    CacheFileStatus.SIZE_MISMATCH -> corrupted++

                    CacheFileStatus.SIZE_ONLY -> {
                        if (
                            previewReceipts.matches(
                                entry.relativePath,
                                plan.revision,
                                file,
                                active = { context.ensureActive() },
                            )
                        ) {
                            sizeVerified++
                        } else {
                            receiptMissing++
                        }
                    }

                    // Every hash mismatch counts as a warning. It is also pending unless an
                    // allowance accepts this path, size, expected hash and the CRC actually
                    // computed.
                    CacheFileStatus.HASH_MISMATCH -> {
                        warnings++
                        if (
                            !allowances.accepts(
                                entry.relativePath,
                                entry.size,
                                entry.hash,
                                lastActuallyHashed,
                            )
                        ) pendingWarnings++
                    }
                }
                // Progress is published every 16 files and on the last one. For 40 entries that
                // means updates at 16, 32 and 40.
                checked++
                if (checked % 16 == 0 || checked == plan.entries.size) {
                    mutableCheck.value = FileCheckState.Checking(checked, plan.entries.size)
                }
            }
            FileCheckSummary(
                checked,
                plan.entries.size,
                corrupted,
                missing,
                receiptMissing,
                warnings,
                pendingWarnings,
                deferredMissing,
                sizeVerified,
                plan.revision,
            ).also { summary ->
                if (
                    summary.readyForLaunch &&
                    modpacks.registry().suspended != null
                ) {
                    modpacks.reapplyAfterBaseUpdate(environment)
                    checkReuse.clear()
                }
                // The result is remembered only when no download work is running, together with
                // the snapshots from before and after the check.
                if (!cacheWorkRunning()) checkReuse.remember(
                    snapshotBefore,
                    checkReuse.snapshot(plan, trackedFiles),
                    summary,
                )
                mutableCheck.value = FileCheckState.Completed(summary)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            mutableCheck.value = FileCheckState.Failed(DownloadError.fromException(error))
            null
        } finally {
            lease?.close()
            checkMutex.unlock()
        }
    }

    /**
     * Only Checking, Downloading and Verifying count as running; every other download state does
     * not.
     */
    private fun cacheWorkRunning(): Boolean {
        val current = state.value
        return current is DownloadState.Checking ||
            current is DownloadState.Downloading ||
            current is DownloadState.Verifying
    }

    /**
     * Suspends until the future completes. An ExecutionException is unwrapped so callers see its
     * cause, and cancelling the coroutine cancels the future without interrupting it.
     */
    private suspend fun <T> awaitResult(future: ListenableFuture<T>): T =
        suspendCancellableCoroutine { continuation ->
            future.addListener(
                {
                    runCatching { future.get() }
                        .onSuccess { continuation.resume(it) }
                        .onFailure {
                            val unwrapped = (it as? java.util.concurrent.ExecutionException)
                                ?.cause ?: it
                            continuation.resumeWithException(unwrapped)
                        }
                },
                { it.run() },
            )
            continuation.invokeOnCancellation { future.cancel(false) }
        }

    companion object {
        /**
         * For example, an entry "a/b.bin" with an empty hash in revision "r5" gets the URL
         * directory + "a/b.bin?revision=r5" and cacheRevision "r5". An entry with a hash gets no
         * query and an empty cacheRevision, and its hash is kept as crc32.
         */
        fun cacheDownloads(plan: CachePlan, base: String): List<DownloadFile> {
            val directory = CacheManifestRepository.validatedBase(base)
            return plan.entries.map { entry ->
                // Entries without a hash are pinned to the plan's revision instead.
                val revision = if (entry.hash.isEmpty()) plan.revision else ""
                DownloadFile(
                    name = entry.relativePath,
                    url = directory + entry.relativePath +
                        if (revision.isNotEmpty()) "?revision=$revision" else "",
                    sizeBytes = entry.size,
                    crc32 = entry.hash,
                    cacheRevision = revision,
                )
            }
        }
    }
}
