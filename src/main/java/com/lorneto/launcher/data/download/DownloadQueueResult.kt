/*
 * Pairs a final progress snapshot with the skipped file paths.
 */
package com.lorneto.launcher.data.download

data class DownloadQueueResult(
    val progress: DownloadProgress,
    val skippedPaths: List<String>
)
