/*
 * Describes one downloadable file with its URL, an optional size and checksum strings; its path is
 * just its name.
 */
package com.lorneto.launcher.data.model

data class DownloadFile(
    val name: String,
    val url: String,
    val sizeBytes: Long? = null,
    val sha256: String = "",
    val crc32: String = "",
    val cacheRevision: String = ""
) {
    val path: String get() = name
}
