/*
 * Decides whether a download should start automatically after a file check.
 */
package com.lorneto.launcher.data.download

object CacheDownloadPolicy {
    fun shouldStartAutomatically(
        summary: FileCheckSummary?,
        download: DownloadState,
        afterQueueCompletion: Boolean = false,
    ): Boolean {
        if (afterQueueCompletion || summary == null || summary.readyForLaunch) return false
        // Paused, cancelled or in-progress states also block a start, so running work is not
        // restarted.
        return download !is DownloadState.Paused &&
            download !is DownloadState.Cancelled &&
            download !is DownloadState.Checking &&
            download !is DownloadState.Downloading &&
            download !is DownloadState.Verifying
    }
}
