/*
 * Models the stages a download can be in as a closed set of states: Checking, Downloading, Paused
 * and Verifying carry a DownloadProgress, Completed carries the destination and counts, Failed an
 * error, and Idle and Cancelled nothing.
 */
package com.lorneto.launcher.data.download

import com.lorneto.launcher.data.storage.DownloadDestination

sealed interface DownloadState {
    data object Idle : DownloadState
    /**
     * Every field here has a default, so Checking() stands for a plain check that is not waiting
     * or retrying and has a default DownloadProgress.
     */
    data class Checking(
        val waitingForNetwork: Boolean = false,
        val retrying: Boolean = false,
        val progress: DownloadProgress = DownloadProgress(),
    ) : DownloadState
    data class Downloading(val progress: DownloadProgress) : DownloadState
    data class Paused(val progress: DownloadProgress) : DownloadState
    data class Verifying(val progress: DownloadProgress) : DownloadState
    /**
     * Both counts default to zero, so a completion with no warnings or skipped files needs only
     * the destination.
     */
    data class Completed(val destination: DownloadDestination, val checksumWarnings: Int = 0, val skippedFiles: Int = 0) : DownloadState
    data class Failed(val error: DownloadError) : DownloadState
    data object Cancelled : DownloadState
}
