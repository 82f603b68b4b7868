/*
 * Describes a release manifest whose fields all default, exposing typed version and download views
 * computed on access.
 */
package com.lorneto.launcher.data.model

data class LauncherManifest(
    val launcherVersion: String = "11.02",
    val clientVersion: String = "0.0",
    val cacheVersion: String = "0.0",
    val maintenance: Boolean = false,
    val maintenanceMessage: String = "",
    val files: List<ManifestFile> = emptyList(),
    val launcherApkUrl: String = "",
    val launcherSha256: String = "",
    val launcherSize: Long? = null,
    val launcherRequired: Boolean = false,
) {
    /**
     * A getter with no backing field builds a new ClientVersion on every read.
     */
    val client: ClientVersion get() = ClientVersion(clientVersion)
    val cache: CacheVersion get() = CacheVersion(cacheVersion)
    /**
     * Maps files again on every read; an empty files list gives an empty list.
     */
    val downloads: List<DownloadFile> get() = files.map { f -> f.toDownloadFile() }
}
