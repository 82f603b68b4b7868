/*
 * Holds a snapshot of download progress in which skipped files and bytes count as already
 * processed, both in the file count and in the completion fraction.
 */
package com.lorneto.launcher.data.download

data class DownloadProgress(
    val file: String = "",
    val downloadedBytes: Long = 0,
    val totalBytes: Long? = null,
    val bytesPerSecond: Long? = null,
    val remainingSeconds: Long? = null,
    val completedFiles: Int = 0,
    val totalFiles: Int = 0,
    val checksumWarnings: Int = 0,
    val skippedFiles: Int = 0,
    val skippedBytes: Long = 0
) {
    val processedFiles: Int get() = completedFiles + skippedFiles
    /**
     * Null when the total is unknown or not positive; for example, 300 downloaded plus 100 skipped
     * of 1000 gives 0.4, and overshoot is clamped to 1.
     */
    val fraction: Float? get() {
        val total = totalBytes ?: return null
        if (total <= 0L) return null
        return ((downloadedBytes.toDouble() + skippedBytes.toDouble()) / total.toDouble())
            .coerceIn(0.0, 1.0)
            .toFloat()
    }
}
