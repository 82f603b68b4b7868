/*
 * Lays out all launcher paths under one private root and supplies the file operations that
 * downloads depend on. Targets resolve through SafePathValidator. Partial downloads sit in the
 * temporary directory under content-derived names, and commitPart atomically moves a finished part
 * over its target. JSON state such as the cache plan goes through AtomicFile, so readers never see
 * half-written text. tryAcquireLease serializes download work with a file lock, and hasSpace keeps
 * a fixed reserve free.
 */
package com.lorneto.launcher.data.storage

import android.content.Context
import android.system.Os
import android.system.OsConstants
import android.util.AtomicFile
import com.lorneto.launcher.data.cache.CachePlan
import com.lorneto.launcher.data.cache.InstalledCacheReceipts
import com.lorneto.launcher.data.model.DownloadFile
import com.lorneto.launcher.data.modpacks.ModpackEnvironment
import com.lorneto.launcher.data.modpacks.ModpackStore
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.channels.OverlappingFileLockException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest

class GameStorageManager(
    context: Context,
) {
    private val root = File(context.applicationContext.filesDir, "yankyzz")
    val clientDirectory = File(root, "client")
    val clientFilesDirectory = File(clientDirectory, "files")
    val cacheManifestFile = File(root, "hash.json")
    val cacheReceiptDirectory = File(root, "installed-cache-receipts")
    val cachePlanFile = File(root, "cache-plan.json")
    val crcWarningsFile = File(root, "crc-warnings.json")
    val downloadReportFile = File(root, "cache-download-report.json")
    val cacheDirectory = File(root, "cache")
    val temporaryDownloadDirectory = File(root, "downloads")
    val launcherUpdateDirectory = File(root, "launcher-updates")
    val modpacksDirectory = File(root, "modpacks")

    fun cacheReceipts(): InstalledCacheReceipts = InstalledCacheReceipts(cacheReceiptDirectory)

    /**
     * Builds a new store on each call. Its directory sync opens the directory read-only and fsyncs
     * the descriptor, and closes it even when fsync throws.
     */
    internal fun modpackStore(): ModpackStore = ModpackStore(
        clientRoot = clientDirectory,
        root = modpacksDirectory,
        hasSpace = ::hasSpace,
        syncDirectory = { directory ->
            val descriptor = Os.open(directory.path, OsConstants.O_RDONLY, 0)
            try {
                Os.fsync(descriptor)
            } finally {
                Os.close(descriptor)
            }
        },
    )

    fun modpackEnvironment(): ModpackEnvironment =
        ModpackEnvironment.from(CachePlan.decode(readAtomic(cachePlanFile)), "16.21.0")

    /**
     * Paths under files/ belong to the modpack store's base layer; every other path resolves
     * inside the client directory.
     */
    fun baseCacheFile(path: String): File =
        if (path.startsWith("files/")) modpackStore().baseFile(path)
        else targetFile(DownloadDestination.CLIENT, path)

    val sessionFile: File get() = File(temporaryDownloadDirectory, "session.json")

    fun ensureDirectories() {
        // Throws only when a path is neither an existing directory nor creatable, so repeated
        // calls are harmless.
        listOf(
            root,
            clientDirectory,
            clientFilesDirectory,
            cacheDirectory,
            temporaryDownloadDirectory,
            launcherUpdateDirectory,
            modpacksDirectory,
        ).forEach { directory ->
            if (!directory.isDirectory && !directory.mkdirs()) throw IOException("Storage unavailable")
        }
    }

    fun targetFile(destination: DownloadDestination, path: String): File {
        val base = when (destination) {
            DownloadDestination.CLIENT -> clientDirectory
            DownloadDestination.LAUNCHER -> launcherUpdateDirectory
        }
        return SafePathValidator.resolve(base, path) ?: throw IOException("Unsafe path")
    }

    // The part file name is the SHA-256 of everything that identifies the download,
    // so a changed source never resumes into a stale partial file.
    fun partFile(destination: DownloadDestination, file: DownloadFile): File {
        // A non-empty cacheRevision takes precedence. A non-empty crc32 is appended only when
        // there is no revision, and with neither the identity ends at the sha256.
        val identity = "${destination.name}\n${file.path}\n${file.url}\n${file.sizeBytes}\n${file.sha256}${
            file.cacheRevision.takeIf { it.isNotEmpty() }
                ?.let { "\nrevision=$it" }
                ?: file.crc32.takeIf { it.isNotEmpty() }?.let { "\n$it" }
                .orEmpty()
        }"
        // Each digest byte becomes two lowercase hex digits, giving a 64-character name.
        val name = MessageDigest.getInstance("SHA-256")
            .digest(identity.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
        return File(temporaryDownloadDirectory, "$name.part")
    }

    fun jobFile(id: String): File {
        // Accepts exactly 36 characters of lowercase hex and dashes, so the id cannot contain a
        // path separator.
        require(id.matches(Regex("[0-9a-f-]{36}")))
        return File(temporaryDownloadDirectory, "$id.json")
    }

    /**
     * Example: with 100 MiB usable and the 8 MiB reserve, requests up to 92 MiB pass. Negative
     * requests count as zero.
     */
    fun hasSpace(bytes: Long): Boolean = root.usableSpace - reserveBytes >= bytes.coerceAtLeast(0)

    fun writeAtomic(file: File, text: String) {
        ensureDirectories()
        val atomic = AtomicFile(file)
        val stream = atomic.startWrite()
        try {
            stream.write(text.toByteArray(Charsets.UTF_8))
            atomic.finishWrite(stream)
        } catch (exception: Exception) {
            // Discards the temporary write so the previous file content stays intact, then
            // rethrows.
            atomic.failWrite(stream)
            throw exception
        }
    }

    fun readAtomic(file: File): String = AtomicFile(file).openRead().use { stream ->
        stream.bufferedReader(Charsets.UTF_8).use(BufferedReader::readText)
    }

    fun commitPart(part: File, target: File) {
        val parent = target.parentFile ?: throw IOException("Missing parent")
        if (!parent.isDirectory && !parent.mkdirs()) throw IOException("Cannot create directory")
        // ATOMIC_MOVE needs part and target on one file system. Both lie under the same root.
        Files.move(
            part.toPath(),
            target.toPath(),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING,
        )
    }

    fun tryAcquireLease(): AutoCloseable? {
        ensureDirectories()
        val handle = RandomAccessFile(File(root, "download.lock"), "rw")
        val lock = try {
            // tryLock returns null while another process holds the lock. Inside this process a
            // second attempt throws OverlappingFileLockException, which is treated the same way.
            handle.channel.tryLock()
        } catch (_: OverlappingFileLockException) {
            null
        } catch (exception: Exception) {
            handle.close()
            throw exception
        }
        if (lock == null) {
            handle.close()
            return null
        }
        // The caller owns the handle through this closeable, and closing it releases the lock
        // before closing the file.
        return AutoCloseable {
            try {
                lock.release()
            } finally {
                handle.close()
            }
        }
    }

    fun clearTemporaryFiles() {
        temporaryDownloadDirectory.listFiles()?.forEach {
            // Stops at the first entry it cannot delete, which can leave earlier entries already
            // removed.
            if (!it.deleteRecursively()) throw IOException("Temporary file unavailable")
        }
    }

    companion object {
        /**
         * Kept free beyond any requested size.
         */
        const val reserveBytes = 8L * 1024L * 1024L
    }
}
