/*
 * Describes one modpack: its metadata, an archive with expected size and SHA-256, compatibility
 * lists, and optional per-file entries or a file manifest reference. The spec serializes itself,
 * with its files and compatibility nested, into one JSON object.
 */
package com.lorneto.launcher.data.modpacks

import org.json.JSONArray
import org.json.JSONObject

data class ModpackSpec(
    val id: String,
    val name: String,
    val description: String,
    val version: String,
    val coverUrl: String,
    val archiveUrl: String,
    val archiveSize: Long,
    val archiveSha256: String,
    val compatibility: ModpackCompatibility,
    val files: List<ModpackFile> = emptyList(),
    val fileManifestUrl: String = "",
    val fileManifestSha256: String = "",
    val schemaVersion: Int = 1
) {
    /**
     * Derived from the listed files only, so with an empty files list it is 0 even when
     * archiveSize is not.
     */
    val unpackedSize: Long get() = files.sumOf(ModpackFile::size)

    fun encode(): JSONObject {
        // The three compatibility lists become JSON arrays in their own order under one nested
        // object.
        val compatibilityJson = JSONObject()
            .put("clientVersions", JSONArray(compatibility.clientVersions))
            .put("baseCacheFingerprints", JSONArray(compatibility.baseCacheFingerprints))
            .put("textureVariants", JSONArray(compatibility.textureVariants))
        // The field's schemaVersion is written, not a fixed value; unpackedSize is left out
        // because it is derived from files.
        return JSONObject()
            .put("schemaVersion", schemaVersion)
            .put("id", id)
            .put("name", name)
            .put("description", description)
            .put("version", version)
            .put("coverUrl", coverUrl)
            .put("archiveUrl", archiveUrl)
            .put("archiveSize", archiveSize)
            .put("archiveSha256", archiveSha256)
            .put("compatibility", compatibilityJson)
            .put("files", JSONArray().also { array -> files.forEach { array.put(it.encode()) } })
            .put("fileManifestUrl", fileManifestUrl)
            .put("fileManifestSha256", fileManifestSha256)
    }
}
