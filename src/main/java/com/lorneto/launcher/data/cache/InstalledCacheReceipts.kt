/*
 * Stores one JSON receipt per cached file (path, revision, length, local CRC, modification time
 * and an optional ResumeIdentity) and checks files on disk against it. record writes the receipt
 * atomically, while matches and previousIdentity read it back through the same recordFile lookup,
 * so every caller must pass the identical path string.
 */
package com.lorneto.launcher.data.cache

import android.util.AtomicFile
import com.lorneto.launcher.data.modpacks.ResumeIdentity
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import org.json.JSONException
import org.json.JSONObject

class InstalledCacheReceipts(private val directory: File) {
    // Receipts are stored under the hex SHA-256 of the cache path.
    private fun recordFile(path: String): AtomicFile {
        val key = MessageDigest.getInstance("SHA-256")
            .digest(path.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        return AtomicFile(File(directory, key))
    }

    fun record(
        path: String,
        revision: String,
        file: File,
        remote: ResumeIdentity? = null,
        active: () -> Unit = {},
    ) {
        // Throws IllegalArgumentException unless the revision is exactly 64 characters long and
        // the file exists as a regular file.
        require(revision.length == 64 && file.isFile)
        val value = JSONObject().put("path", path).put("revision", revision)
            .put("bytes", file.length())
            .put("crcLocal", Crc32CacheHash.hash(file, active))
            .put("modified", file.lastModified())
        // The remote identity is kept only when its own matches check passes for the current
        // length; without it previousIdentity later returns null.
        if (remote != null && remote.matches(remote.url, file.length(), "")) {
            value.put("remote", JSONObject(remote.encode()))
        }
        check(directory.isDirectory || directory.mkdirs())
        val atomic = recordFile(path)
        // On any failure failWrite discards the partial write and the error is rethrown, so an
        // older receipt is never replaced by a truncated one.
        val output = atomic.startWrite()
        try {
            output.write(value.toString().toByteArray(Charsets.UTF_8))
            atomic.finishWrite(output)
        } catch (error: Throwable) {
            atomic.failWrite(output)
            throw error
        }
    }

    fun previousIdentity(
        path: String,
        url: String,
        file: File,
        active: () -> Unit = {},
    ): ResumeIdentity? {
        // Returns null for a missing file, an unreadable or malformed receipt, a missing remote
        // object, or any failed check below.
        if (!file.isFile) return null
        val value = runCatching {
            JSONObject(recordFile(path).openRead().bufferedReader(Charsets.UTF_8).use { it.readText() })
        }.getOrNull() ?: return null
        val remote = runCatching { ResumeIdentity.decode(value.getJSONObject("remote").toString()) }
            .getOrNull() ?: return null
        return remote.takeIf {
            // URLs are compared only up to ?revision=, so pack.zip?revision=1 and
            // pack.zip?revision=2 count as equal; the CRC is hashed last, only if every other
            // condition holds.
            value.optString("path") == path &&
                value.optLong("bytes", -1L) == file.length() &&
                it.url.substringBefore("?revision=") == url.substringBefore("?revision=") &&
                it.size == file.length() && ResumeIdentity.strong(it.etag) &&
                Crc32CacheHash.hash(file, active) == value.optString("crcLocal")
        }
    }

    fun matches(
        path: String,
        revision: String,
        file: File,
        verify: Boolean = true,
        active: () -> Unit = {},
    ): Boolean {
        // An empty revision can never match, since record accepts only 64-character revisions.
        if (revision.isEmpty() || !file.isFile) return false
        val value = try {
            JSONObject(recordFile(path).openRead().bufferedReader(Charsets.UTF_8).use { it.readText() })
        } catch (e: IOException) {
            return false
        } catch (e: JSONException) {
            return false
        }
        // A missing bytes field reads as -1, which no real file length equals.
        if (value.optString("path") != path || value.optString("revision") != revision ||
            value.optLong("bytes", -1L) != file.length()
        ) return false
        // Without verification an unchanged modification time is trusted; otherwise the CRC decides.
        return if (verify) {
            Crc32CacheHash.hash(file, active) == value.optString("crcLocal")
        } else {
            value.optLong("modified", -1L) == file.lastModified() ||
                Crc32CacheHash.hash(file, active) == value.optString("crcLocal")
        }
    }
}
