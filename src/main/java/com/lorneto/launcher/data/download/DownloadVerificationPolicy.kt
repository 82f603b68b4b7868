/*
 * Decides whether a file's verification result is acceptable, tolerating a checksum mismatch only
 * in one narrow CLIENT case.
 */
package com.lorneto.launcher.data.download

import com.lorneto.launcher.data.model.DownloadFile
import com.lorneto.launcher.data.repository.FileVerification
import com.lorneto.launcher.data.storage.DownloadDestination

object DownloadVerificationPolicy {
    /**
     * True only for a CLIENT file with a known size and a CRC32 but no SHA-256 whose check
     * reported CHECKSUM_MISMATCH; any other destination or result gives false.
     */
    fun isCrcWarning(file: DownloadFile, destination: DownloadDestination, result: FileVerification): Boolean {
        return destination == DownloadDestination.CLIENT &&
            file.sizeBytes != null &&
            file.crc32.isNotEmpty() &&
            file.sha256.isEmpty() &&
            result == FileVerification.CHECKSUM_MISMATCH
    }

    /**
     * VALID always passes; any other result passes only when isCrcWarning holds.
     */
    fun accepts(file: DownloadFile, destination: DownloadDestination, result: FileVerification): Boolean {
        return result == FileVerification.VALID || isCrcWarning(file, destination, result)
    }
}
