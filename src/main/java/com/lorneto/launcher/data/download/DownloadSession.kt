/*
 * Saves a download job as JSON text and restores it with checks. encode writes the work id, the
 * destination name, the intent and each file's fields. decode reads that text back and throws when
 * a check fails: input size, file count, UUID format, manifest validation, the launcher rule or
 * the intent value.
 */
package com.lorneto.launcher.data.download

import com.lorneto.launcher.data.model.DownloadFile
import com.lorneto.launcher.data.model.ManifestValidator
import com.lorneto.launcher.data.storage.DownloadDestination
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

data class DownloadSession(
    val workId: String,
    val destination: DownloadDestination,
    val files: List<DownloadFile>,
    val intent: String = "active"
) {
    /**
     * Paused or cancelled sessions never match, even when the id is the same.
     */
    fun isActiveFor(id: String): Boolean = workId == id && intent == "active"

    fun encode(): String = JSONObject()
        .put("workId", workId)
        .put("destination", destination.name)
        .put("intent", intent)
        .put(
            "files",
            JSONArray().apply {
                files.forEach { file ->
                    put(
                        JSONObject()
                            .put("path", file.path)
                            .put("url", file.url)
                            .put("size", file.sizeBytes ?: JSONObject.NULL)
                            .put("sha256", file.sha256)
                            .put("crc32", file.crc32)
                            .put("cacheRevision", file.cacheRevision)
                    )
                }
            }
        )
        .toString()

    companion object {
        fun decode(text: String): DownloadSession {
            // Reject oversized input before parsing
            require(text.length <= 8_388_608)
            val root = JSONObject(text)
            val workId = root.getString("workId")
            // The parsed value is discarded; this only rejects a workId that is not a UUID.
            UUID.fromString(workId)
            val destination = DownloadDestination.valueOf(root.getString("destination"))
            val filesArray = root.getJSONArray("files")
            require(filesArray.length() <= 20_000)
            val files = List(filesArray.length()) { index ->
                val item = filesArray.getJSONObject(index)
                DownloadFile(
                    name = item.getString("path"),
                    url = item.getString("url"),
                    sizeBytes = if (item.isNull("size")) null else item.get("size").toString().toLong(),
                    sha256 = item.optString("sha256"),
                    crc32 = item.optString("crc32"),
                    cacheRevision = item.optString("cacheRevision")
                )
            }
            // validateFiles must report no problems; the flag tells it whether the destination is
            // the launcher.
            require(ManifestValidator.validateFiles(files, destination == DownloadDestination.LAUNCHER).isEmpty())
            // A launcher session must hold exactly one file with the fixed APK path.
            require(destination != DownloadDestination.LAUNCHER || files.size == 1 && files[0].path == "YankyzzLauncher.apk")
            // A missing intent defaults to active, but any other unknown value is rejected below.
            val intent = root.optString("intent", "active")
            require(intent in listOf("active", "paused", "cancelled"))
            return DownloadSession(workId, destination, files, intent)
        }
    }
}
