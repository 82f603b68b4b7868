/*
 * Checks a modpack ZIP against its manifest spec and unpacks it into an empty staging folder. The
 * archive's size and SHA-256 are checked first. A first pass over the entries then rejects
 * symlinks, special or encrypted entries, unreadable compression, unlisted files, duplicate paths
 * and size mismatches before anything is written. A second pass copies each listed file, re-hashes
 * it and reports progress. The check callback runs before each entry and each buffer read, so an
 * exception it throws stops the work, and any failure deletes the staging folder.
 */
package com.lorneto.launcher.data.modpacks

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipFile
import java.io.File
import java.io.IOException

internal object ModpackArchive {
    @Throws(IOException::class)
    fun extract(
        archive: File,
        spec: ModpackSpec,
        staging: File,
        hasSpace: (Long) -> Boolean,
        check: () -> Unit = {},
        progress: (Int, Int) -> Unit = { _, _ -> },
    ) {
        // Size is compared before hashing, so a file of the wrong size fails without being read in
        // full.
        require(archive.isFile && archive.length() == spec.archiveSize) { "Неверный размер ZIP" }
        require(ModpackHash.file(archive, check) == spec.archiveSha256) { "SHA-256 архива не совпадает" }
        require(spec.files.isNotEmpty())
        // Asks for the unpacked total plus 16 MiB of headroom; for example, 100 MiB unpacked needs
        // 116 MiB free.
        require(hasSpace(spec.unpackedSize + 16 * 1024 * 1024)) { "Недостаточно места для распаковки" }
        // Staging must be absent or empty, because a failure deletes it whole and leftover files
        // would mix with the output.
        require(!staging.exists() || staging.listFiles().isNullOrEmpty()) { "Папка распаковки занята" }
        require(staging.isDirectory || staging.mkdirs())
        val byPath = spec.files.associateBy { it.path }
        val seen = LinkedHashSet<String>()
        var completed = false
        try {
            ZipFile.builder().setFile(archive).get().use { zip ->
                val entries = zip.entries
                var entryCount = 0
                val validEntries = ArrayList<ZipArchiveEntry>()
                while (entries.hasMoreElements()) {
                    check()
                    val entry = entries.nextElement()
                    entryCount++
                    require(entryCount <= 20000) { "Слишком много ZIP entries" }
                    val name = entry.name
                    // Keeps only the file-type bits of the Unix mode: 0 means unset, 0x8000 a
                    // regular file and 0x4000 a directory.
                    val mode = entry.unixMode and 0xF000
                    require(
                        !entry.isUnixSymlink &&
                            mode in setOf(0, 0x8000, 0x4000) &&
                            !entry.generalPurposeBit.usesEncryption(),
                    ) { "ZIP содержит ссылку/специальный/зашифрованный файл" }
                    require(zip.canReadEntryData(entry)) { "Неподдерживаемый метод сжатия ZIP" }
                    // A directory entry passes only if its path segments are plain and it prefixes
                    // some manifest file; directories are not created here, since parents are made
                    // during copying.
                    if (entry.isDirectory) {
                        val directory = name.removeSuffix("/")
                        require(
                            directory.isNotBlank() &&
                                directory.matches(Regex("[A-Za-z0-9_./-]+")) &&
                                directory.split('/').all {
                                    it.isNotBlank() && it != "." && it != ".." && !it.startsWith('.')
                                } &&
                                byPath.keys.any { it.startsWith("$directory/") },
                        ) { "Небезопасный каталог ZIP" }
                    } else {
                        val manifest = checkNotNull(byPath[name]) { "Лишний файл ZIP: $name" }
                        require(
                            ModpackPaths.allowed(name) &&
                                seen.add(name.lowercase()) &&
                                entry.size == manifest.size &&
                                mode != 0x4000,
                        ) { "Повторяющийся путь/неверный размер ZIP entry" }
                        validEntries += entry
                    }
                }
                // Every manifest path must appear, since unlisted names and duplicates have
                // already failed above.
                require(validEntries.size == byPath.size) { "ZIP содержит не все файлы манифеста" }
                validEntries.forEachIndexed { index, entry ->
                    check()
                    val manifest = byPath.getValue(entry.name)
                    val out = ModpackPaths.resolve(staging, manifest.path)
                    require(out.parentFile.isDirectory || out.parentFile.mkdirs())
                    var actualSize = 0L
                    zip.getInputStream(entry).use { input ->
                        out.outputStream().use { target ->
                            val buffer = ByteArray(64 * 1024)
                            while (true) {
                                check()
                                val read = input.read(buffer)
                                if (read < 0) break
                                // Written as a subtraction to avoid overflow; it fails as soon as
                                // the next chunk would exceed the manifest size.
                                require(actualSize <= manifest.size - read) {
                                    "ZIP превышает размер из манифеста"
                                }
                                // Re-checks free space for every chunk, with 8 MiB of headroom.
                                require(hasSpace(read.toLong() + 8 * 1024 * 1024)) {
                                    "Недостаточно места"
                                }
                                target.write(buffer, 0, read)
                                actualSize += read
                            }
                            // Flushes the file to storage before it is hashed and accepted.
                            target.fd.sync()
                        }
                    }
                    require(actualSize == manifest.size && ModpackHash.file(out, check) == manifest.sha256) {
                        "Файл ZIP не прошёл SHA-256"
                    }
                    progress(index + 1, byPath.size)
                }
            }
            completed = true
        } finally {
            // Any exception, including one thrown by check, removes the partial output.
            if (!completed) staging.deleteRecursively()
        }
    }
}
