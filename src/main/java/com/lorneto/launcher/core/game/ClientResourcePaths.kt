/*
 * Prepares resources/images under the canonical client files directory and checks that it is
 * writable. If meta.bin already exists, it must be a writable regular file. Any failure throws
 * IOException.
 */
package com.lorneto.launcher.core.game

import java.io.File
import java.io.IOException

internal object ClientResourcePaths {
    fun prepare(clientFilesDirectory: File) {
        val files = clientFilesDirectory.canonicalFile
        val images = File(files, "resources/images").canonicalFile
        // Canonical paths resolve symlinks and "..", so this prefix check catches escapes through
        // links.
        if (!images.toPath().startsWith(files.toPath())) throw IOException("Resource output escapes client/files")
        if (!images.isDirectory && !images.mkdirs()) throw IOException("Cannot create resources/images")
        if (!images.canWrite()) throw IOException("Resource output directory is not writable")
        val meta = File(images, "meta.bin")
        if (!meta.canonicalFile.toPath().startsWith(files.toPath())) {
            throw IOException("Resource output file escapes client/files")
        }
        if (meta.exists() && (!meta.isFile || !meta.canWrite())) throw IOException("Resource output meta.bin is not writable")
    }
}
