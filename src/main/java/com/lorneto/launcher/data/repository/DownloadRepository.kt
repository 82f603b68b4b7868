/*
 * Contract for fetching a DownloadFile into the given part file while reporting progress, and for
 * judging a local copy as a FileVerification.
 */
package com.lorneto.launcher.data.repository

import com.lorneto.launcher.data.download.DownloadProgress
import com.lorneto.launcher.data.model.DownloadFile
import java.io.File

interface DownloadRepository {
    suspend fun download(file: DownloadFile, part: File, onProgress: suspend (DownloadProgress) -> Unit)
    suspend fun verify(file: DownloadFile, local: File): FileVerification
}
