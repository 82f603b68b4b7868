/*
 * Downloads a list of files one at a time into part files, verifies them and commits them to their
 * targets, publishing running progress along the way. DownloadQueue takes all file access,
 * storage, receipt and session checks as injected functions, so run only sets their order: check
 * the session, verify the existing target, reuse an accepted part or download into it, verify the
 * part, commit, then update the counters. The byte, file, warning and skip counters are shared
 * across iterations and read by the local progress builder. A client file the server reports as
 * not found is skipped rather than failing the run; any other DownloadException is rethrown.
 */
package com.lorneto.launcher.data.download

import com.lorneto.launcher.data.model.DownloadFile
import com.lorneto.launcher.data.repository.DownloadRepository
import com.lorneto.launcher.data.repository.FileVerification
import com.lorneto.launcher.data.storage.DownloadDestination
import java.io.File
import kotlin.coroutines.coroutineContext
import kotlin.math.ceil
import kotlinx.coroutines.ensureActive

/**
 * With the default callbacks, previouslyAccepted, matchesReceipt and confirmReceipt return false,
 * and recordWarning and saveReceipt do nothing, so only a VALID target avoids a new download.
 */
class DownloadQueue(
    private val repository: DownloadRepository,
    private val targetFile: (DownloadFile) -> File,
    private val partFile: (DownloadFile) -> File,
    private val hasSpace: (Long) -> Boolean,
    private val commit: (File, File) -> Unit,
    private val ensureSessionActive: suspend () -> Unit,
    private val previouslyAccepted: (DownloadFile, File) -> Boolean = { _, _ -> false },
    private val recordWarning: (DownloadFile, File) -> Unit = { _, _ -> },
    private val matchesReceipt: (DownloadFile, File) -> Boolean = { _, _ -> false },
    private val confirmReceipt: suspend (DownloadFile, File) -> Boolean = { _, _ -> false },
    private val saveReceipt: (DownloadFile, File) -> Unit = { _, _ -> },
    private val publish: suspend (DownloadProgress, String) -> Unit
) {
    suspend fun run(
        files: List<DownloadFile>,
        destination: DownloadDestination
    ): DownloadQueueResult {
        var completed = 0L
        var completedCount = 0
        var warnings = 0
        var skippedBytes = 0L
        val skipped = mutableListOf<String>()
        // Null when any file lacks a size, so progress then has no overall total: sizes 10 and 20
        // give 30, but 10 and null give null.
        val total = files.takeIf { each -> each.all { it.sizeBytes != null } }
            ?.sumOf { it.sizeBytes ?: 0L }
        files.forEach { file ->
            ensureSessionActive()
            coroutineContext.ensureActive()
            val target = targetFile(file)
            val part = partFile(file)
            // Reads the counters when called, not when defined, so each snapshot shows the updates
            // made before it.
            fun progress(path: String = file.path, bytes: Long = completed) = DownloadProgress(
                file = path,
                downloadedBytes = bytes,
                totalBytes = total,
                completedFiles = completedCount,
                totalFiles = files.size,
                skippedFiles = skipped.size,
                skippedBytes = skippedBytes,
                checksumWarnings = warnings
            )

            publish(progress(), "checking")
            var verification = repository.verify(file, target)
            // A target that only carries a CRC warning and was accepted before is kept without
            // downloading again.
            val previousWarning =
                DownloadVerificationPolicy.isCrcWarning(file, destination, verification) &&
                previouslyAccepted(file, target)
            // Applies only to client targets that match by size alone; confirmReceipt runs only
            // when matchesReceipt is false, because of short-circuit evaluation.
            val receiptMatches = verification == FileVerification.SIZE_ONLY &&
                destination == DownloadDestination.CLIENT &&
                (matchesReceipt(file, target) || confirmReceipt(file, target))
            if (verification != FileVerification.VALID && !previousWarning && !receiptMatches) {
                // A part left from an earlier run that the policy accepts skips the download and
                // goes straight to verification.
                val existingPart = repository.verify(file, part)
                if (!DownloadVerificationPolicy.accepts(file, destination, existingPart)) {
                    // A part that already reaches the expected size but was not accepted cannot be
                    // resumed, so it is removed: a 100-byte file with a 100-byte bad part starts
                    // over.
                    if (file.sizeBytes != null && part.length() >= file.sizeBytes) part.delete()
                    // Asks only for the bytes still missing, e.g. expected 100 with a 40-byte part
                    // asks for 60.
                    if (!hasSpace((file.sizeBytes ?: 0L) - part.length())) {
                        throw DownloadException(DownloadError.STORAGE)
                    }
                    try {
                        repository.download(file, part) { value ->
                            ensureSessionActive()
                            // For a single file of unknown size, the total reported by the
                            // download serves as the overall total.
                            val overallTotal = total ?: value.totalBytes.takeIf { files.size == 1 }
                            val overallDownloaded = completed + value.downloadedBytes
                            val remaining = if (
                                overallTotal != null && (value.bytesPerSecond ?: 0L) > 0
                            ) {
                                // Skipped bytes will never arrive, so they are left out: total
                                // 1000, downloaded 400, skipped 100, at 200 B/s gives
                                // ceil(500/200) = 3 seconds.
                                ceil(
                                    (overallTotal - overallDownloaded - skippedBytes)
                                        .coerceAtLeast(0) / value.bytesPerSecond!!.toDouble()
                                ).toLong()
                            } else null
                            publish(
                                value.copy(
                                    downloadedBytes = overallDownloaded,
                                    totalBytes = overallTotal,
                                    remainingSeconds = remaining,
                                    completedFiles = completedCount,
                                    totalFiles = files.size,
                                    skippedFiles = skipped.size,
                                    skippedBytes = skippedBytes,
                                    checksumWarnings = warnings
                                ),
                                "downloading"
                            )
                        }
                    } catch (error: DownloadException) {
                        // A client file missing on the server is skipped; an existing target with a CRC warning is kept.
                        if (destination == DownloadDestination.CLIENT &&
                            error.reason == DownloadError.NOT_FOUND
                        ) {
                            ensureSessionActive()
                            coroutineContext.ensureActive()
                            val usable = DownloadVerificationPolicy.isCrcWarning(
                                file, destination, verification
                            )
                            // Only a target that still passes with a CRC warning counts its bytes
                            // as completed.
                            val retained = if (usable) target.length() else 0L
                            if (usable) {
                                recordWarning(file, target)
                                warnings += 1
                            }
                            completed += retained
                            // Declared size 500 with 300 retained adds 200 skipped bytes; the
                            // result is never negative.
                            skippedBytes += ((file.sizeBytes ?: 0L) - retained).coerceAtLeast(0)
                            skipped += file.path
                            publish(
                                progress(),
                                "checking"
                            )
                            // Moves on to the next file without counting this one as completed.
                            return@forEach
                        }
                        throw error
                    }
                }
                publish(progress(bytes = completed + part.length()), "verifying")
                verification = repository.verify(file, part)
                // Client files with a cacheRevision that match only by size are accepted here, and
                // a receipt is saved after the commit.
                val sizeOnlyReceipt = destination == DownloadDestination.CLIENT &&
                    file.cacheRevision.isNotEmpty() &&
                    verification == FileVerification.SIZE_ONLY
                if (!sizeOnlyReceipt &&
                    !DownloadVerificationPolicy.accepts(file, destination, verification)
                ) {
                    // Removing the rejected part stops a later run from resuming it; a size
                    // mismatch is reported as SIZE, anything else as CHECKSUM.
                    part.delete()
                    throw DownloadException(
                        if (verification == FileVerification.SIZE_MISMATCH) DownloadError.SIZE
                        else DownloadError.CHECKSUM
                    )
                }
                // Checking again just before the commit keeps a cancelled session from replacing
                // the target.
                ensureSessionActive()
                coroutineContext.ensureActive()
                commit(part, target)
                if (sizeOnlyReceipt) saveReceipt(file, target)
                if (DownloadVerificationPolicy.isCrcWarning(file, destination, verification)) {
                    recordWarning(file, target)
                }
            }
            // Counts warnings both for targets kept from earlier and for freshly committed ones,
            // while recordWarning runs only after a commit.
            if (DownloadVerificationPolicy.isCrcWarning(file, destination, verification)) {
                warnings += 1
            }
            // Adds the real length of the target on disk, not its declared size.
            completed += target.length()
            completedCount += 1
            publish(progress(), "verifying")
        }
        // The final snapshot has an empty file path and a copy of the skipped paths.
        return DownloadQueueResult(
            progress = DownloadProgress(
                file = "",
                downloadedBytes = completed,
                totalBytes = total,
                completedFiles = completedCount,
                totalFiles = files.size,
                skippedFiles = skipped.size,
                skippedBytes = skippedBytes,
                checksumWarnings = warnings
            ),
            skippedPaths = skipped.toList()
        )
    }
}
