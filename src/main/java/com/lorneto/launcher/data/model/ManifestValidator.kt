/*
 * Checks a LauncherManifest and its download list and returns a list of readable problem messages,
 * where an empty list means everything passed. validate checks the three version strings through
 * VersionManager and hands the downloads to validateFiles with unknown sizes disallowed. It then
 * checks the APK fields. validateFiles checks each entry's path, URL, integrity mode and size, and
 * keeps a running byte total. A final pass over the collected paths finds any file that also
 * serves as a parent directory. The object holds no mutable state, so both entry points can be
 * called in any order.
 */
package com.lorneto.launcher.data.model

import com.lorneto.launcher.core.version.VersionManager
import com.lorneto.launcher.data.storage.SafePathValidator
import java.net.URI

object ManifestValidator {
    private val hashRegex = Regex("[0-9a-fA-F]{64}")
    /**
     * At most ten digits, so toLongOrNull below can never overflow a Long; the range check then
     * caps the value.
     */
    private val crc32Regex = Regex("[0-9]{1,10}")
    private const val MAX_FILES = 20_000

    fun validHash(hash: String): Boolean {
        return hashRegex.matches(hash)
    }

    // CRC32 is written as an unsigned 32-bit decimal number.
    fun validCrc32(hash: String): Boolean {
        // For example, "4294967295" passes, while "4294967296" matches the regex but fails the
        // range check.
        val unsigned = if (crc32Regex.matches(hash)) hash.toLongOrNull() else null
        return unsigned != null && unsigned in 0..0xFFFF_FFFFL
    }

    // Accepts only https URLs with a host, no user info, no fragment and a valid port.
    fun isHttps(url: String): Boolean {
        // A malformed URL makes the URI constructor throw, and runCatching turns that into false.
        return runCatching {
            val uri = URI(url)
            // URI reports -1 when the URL has no explicit port.
            val validPort = uri.port == -1 || uri.port in 1..65535
            uri.scheme.equals("https", true) &&
                !uri.host.isNullOrBlank() &&
                uri.rawUserInfo == null &&
                uri.fragment == null &&
                validPort
        }.getOrElse { false }
    }

    /**
     * Problems accumulate rather than stopping at the first, so one call reports every issue.
     */
    fun validate(manifest: LauncherManifest): List<String> {
        val problems = mutableListOf<String>()
        if (!VersionManager.isValid(manifest.launcherVersion)) problems += "Invalid launcher version"
        if (!VersionManager.isValid(manifest.clientVersion)) problems += "Invalid client version"
        if (!VersionManager.isValid(manifest.cacheVersion)) problems += "Invalid cache version"
        // Manifest downloads must all declare a size.
        problems += validateFiles(manifest.downloads, allowUnknownSize = false)
        // The APK fields are only checked when a URL is present, and a null launcherSize is
        // accepted.
        if (manifest.launcherApkUrl.isNotEmpty()) {
            if (!isHttps(manifest.launcherApkUrl)) problems += "Invalid APK HTTPS URL"
            if (!validHash(manifest.launcherSha256)) problems += "Invalid APK SHA-256"
            if (manifest.launcherSize != null && manifest.launcherSize < 0) problems += "Invalid APK size"
        } else if (manifest.launcherRequired || manifest.launcherSha256.isNotEmpty()) {
            // A required launcher, or a hash given without a URL, cannot be fetched, so it is
            // reported.
            problems += "Missing APK URL"
        }
        return problems
    }

    fun validateFiles(
        files: List<DownloadFile>,
        allowUnknownSize: Boolean
    ): List<String> {
        val problems = mutableListOf<String>()
        // Checking continues past this limit, so every entry is still examined.
        if (files.size > MAX_FILES) problems += "Too many files"
        val keys = HashSet<String>()
        var totalBytes = 0L
        files.forEach { file ->
            if (!SafePathValidator.isSafeRelative(file.path)) problems += "Unsafe file path"
            // Paths are compared lowercased, so "files/A" and "files/a" collide, and the set keeps
            // the lowercased forms for the conflict pass.
            if (!keys.add(file.path.lowercase())) problems += "Duplicate path"
            if (!isHttps(file.url)) problems += "Unsupported URL"
            // An entry is checked by exactly one of: cache revision, SHA-256 or CRC32.
            if (file.cacheRevision.isNotEmpty()) {
                // A revision entry must not allow unknown sizes, must not be an APK, must sit
                // under files/, must carry a 64-hex revision with no SHA-256 or CRC32, and must
                // have a positive size.
                if (
                    allowUnknownSize ||
                    file.path.endsWith(".apk", true) ||
                    !validHash(file.cacheRevision) ||
                    file.sha256.isNotEmpty() ||
                    file.crc32.isNotEmpty() ||
                    !file.path.startsWith("files/") ||
                    file.sizeBytes == null ||
                    file.sizeBytes <= 0
                ) {
                    problems += "Invalid revision-bound cache entry"
                }
            } else if (file.crc32.isEmpty()) {
                // This is the default mode, with neither a revision nor a CRC32, so a SHA-256 is
                // required.
                if (!validHash(file.sha256)) problems += "Invalid SHA-256"
            } else if (
                allowUnknownSize ||
                !validCrc32(file.crc32) ||
                file.sha256.isNotEmpty() ||
                !file.path.startsWith("files/") ||
                file.sizeBytes == null ||
                file.sizeBytes <= 0
            ) {
                problems += "Invalid cache CRC32"
            }
            val size = file.sizeBytes
            if ((size == null && !allowUnknownSize) || (size != null && size < 0)) {
                problems += "Invalid size"
            }
            if (size != null && size >= 0) {
                // The check runs before adding so the total never wraps: with totalBytes =
                // Long.MAX_VALUE - 10 and size 20, the overflow is reported and the total is left
                // unchanged.
                if (Long.MAX_VALUE - totalBytes < size) problems += "Size overflow"
                else totalBytes += size
            }
        }
        // A path must not also be used as a parent directory of another file.
        keys.forEach { path ->
            var prefix = path.substringBeforeLast('/', "")
            // The loop walks up the parents, so "files/a/b.txt" tests "files/a" and then "files".
            // A conflict is reported once for each ancestor that is itself a file.
            while (prefix.isNotEmpty()) {
                if (keys.contains(prefix)) problems += "File/directory conflict"
                prefix = prefix.substringBeforeLast('/', "")
            }
        }
        return problems
    }
}
