/*
 * Reports a file check's stage: Checking counts files done against the total, and Completed
 * carries the resulting summary.
 */
package com.lorneto.launcher.data.download

sealed interface FileCheckState {
    data object Idle : FileCheckState
    data class Checking(val checked: Int, val total: Int) : FileCheckState
    data class Completed(val summary: FileCheckSummary) : FileCheckState
    data class Failed(val error: DownloadError) : FileCheckState
}
