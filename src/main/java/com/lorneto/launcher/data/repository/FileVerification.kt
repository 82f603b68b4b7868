/*
 * The results that a local file check returns; verify in DownloadRepository reports one of them.
 */
package com.lorneto.launcher.data.repository

enum class FileVerification { VALID, MISSING, SIZE_MISMATCH, CHECKSUM_MISMATCH, SIZE_ONLY }
