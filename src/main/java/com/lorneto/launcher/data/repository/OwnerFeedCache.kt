package com.lorneto.launcher.data.repository

import java.io.File
import java.security.MessageDigest

/**
 * On-disk cache for feed bodies, one file per URL named by the URL's SHA-256 hash.
 */
class OwnerFeedCache(private val directory: File) {

    /**
     * Hashing gives a fixed 64 hex character name for any URL, safe for the filesystem.
     */
    private fun file(url: String): File {
        val key = MessageDigest.getInstance("SHA-256")
            .digest(url.toByteArray())
            .joinToString("") { "%02x".format(it) }
        return File(directory, "$key.json")
    }

    fun read(url: String): String? =
        runCatching {
            val cached = file(url)
            // Files over 2 MiB (2,097,152 bytes) are treated as absent.
            cached.takeIf { it.isFile && it.length() <= MAX_BYTES }?.readText()
        }.getOrNull()

    fun write(url: String, json: String) {
        runCatching {
            // If the directory cannot be created, nothing is cached. mkdirs comes first, so a
            // feed written at the same moment that creates it first does not stop this one.
            if (!directory.mkdirs() && !directory.isDirectory) return
            // The body goes to a temporary file in the same directory and is renamed into place
            // only once fully written.
            val temporary = File.createTempFile("feed-", ".tmp", directory)
            try {
                temporary.writeText(json)
                check(temporary.renameTo(file(url)))
            } finally {
                // After a successful rename this finds nothing. Otherwise it removes the leftover,
                // and runCatching swallows the failure.
                temporary.delete()
            }
        }
    }

    private companion object {
        const val MAX_BYTES = 2L * 1024 * 1024
    }
}
