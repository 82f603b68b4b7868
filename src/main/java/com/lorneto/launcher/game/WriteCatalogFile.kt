/*
 * Writes the catalog as UTF-8 through AtomicFile, so the cache is replaced only on success; any
 * failure rolls back the write and returns as a failed Result.
 */
package com.lorneto.launcher.game

import android.util.AtomicFile

import java.io.File

internal fun writeCatalogFile(cache: File, text: String): Result<Unit> =
    runCatching {
        val target = AtomicFile(cache)
        val stream = target.startWrite()
        try {
            stream.write(text.toByteArray(Charsets.UTF_8))
            target.finishWrite(stream)
        } catch (error: Exception) {
            target.failWrite(stream)
            throw error
        }
    }
