/*
 * Describes one manifest entry and converts it into a DownloadFile, passing its four values
 * positionally.
 */
package com.lorneto.launcher.data.model

data class ManifestFile(
    val path: String,
    val url: String,
    val size: Long,
    val sha256: String
) {
    fun toDownloadFile(): DownloadFile = DownloadFile(path, url, size, sha256)
}
