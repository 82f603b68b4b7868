/*
 * Replaces a file's UTF-8 text atomically and reports failure as a Result.
 */
package com.lorneto.launcher.game

import android.util.AtomicFile

import java.io.File

internal fun File.writeTextAtomically(text: String): Result<Unit> = runCatching {
    val atomicFile = AtomicFile(this)
    val output = atomicFile.startWrite()
    try {
        output.write(text.toByteArray(Charsets.UTF_8))
        atomicFile.finishWrite(output)
    } catch (error: Exception) {
        // Drops the partial write so the old content stays; the rethrow makes the Result a
        // failure.
        atomicFile.failWrite(output)
        throw error
    }
}
