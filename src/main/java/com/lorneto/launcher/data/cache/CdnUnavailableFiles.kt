package com.lorneto.launcher.data.cache

import com.lorneto.launcher.data.download.DownloadSession
import com.lorneto.launcher.data.model.DownloadFile
import com.lorneto.launcher.data.storage.DownloadDestination
import org.json.JSONObject

/**
 * Client files the CDN answered 404 for in the last finished download (cache-download-report.json),
 * taken only when the report belongs to the current client session (session.json). Such a file may
 * be missing without blocking the launch while the plan still asks for the same file.
 */
class CdnUnavailableFiles private constructor(private val files: Map<String, DownloadFile>) {
    fun allows(entry: CacheEntry, revision: String): Boolean {
        val file = files[entry.relativePath] ?: return false
        return file.sizeBytes == entry.size && file.crc32 == entry.hash &&
            file.cacheRevision == if (entry.hash.isEmpty()) revision else ""
    }

    companion object {
        // A missing, unreadable or unrelated report or session allows nothing.
        fun decode(report: String?, session: String?): CdnUnavailableFiles {
            val skipped = runCatching {
                val current = DownloadSession.decode(session!!)
                val value = JSONObject(report!!)
                require(current.destination == DownloadDestination.CLIENT && value.getString("workId") == current.workId)
                val paths = value.getJSONArray("skippedPaths").let { array -> List(array.length()) { array.getString(it) }.toSet() }
                current.files.filter { it.path in paths }.associateBy { it.path }
            }.getOrNull().orEmpty()
            return CdnUnavailableFiles(skipped)
        }
    }
}
