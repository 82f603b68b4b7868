/*
 * Persists one dialog style as encoded text in an AtomicFile under app files, guarded by an
 * in-process monitor and by a file lock on a sibling lock file. Reads decode that file, or migrate
 * from legacy SharedPreferences when neither the file nor its .bak backup exists; any failure
 * returns the default style. Saves normalize the value, write it atomically, then read it back and
 * report whether it decodes equal.
 */
package com.lorneto.launcher.data.local

import android.content.Context
import android.util.AtomicFile
import com.lorneto.launcher.data.model.GuiDialogStyle
import com.lorneto.launcher.data.model.GuiDialogStyleCodec
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.io.RandomAccessFile

object GuiDialogStyleStore {
    private val monitor = Any()
    fun read(context: Context): GuiDialogStyle = runCatching {
        locked(context) { file ->
            if (file.baseFile.exists() || File(file.baseFile.path + ".bak").exists()) {
                file.openRead().use { source ->
                    // One extra byte detects files larger than MAX_BYTES.
                    val bytes = ByteArray(MAX_BYTES + 1)
                    var total = 0
                    while (total < bytes.size) {
                        val read = source.read(bytes, total, bytes.size - total)
                        if (read < 0) break
                        total += read
                    }
                    // Exceeding the cap throws, so read falls back to the default style.
                    require(total <= MAX_BYTES)
                    GuiDialogStyleCodec.decode(String(bytes, 0, total, Charsets.UTF_8))
                }
            } else {
                // No file written yet: migrate from the legacy SharedPreferences.
                val prefs = context.applicationContext.getSharedPreferences(LEGACY, Context.MODE_PRIVATE)
                // Without a legacy "hex" entry nothing is migrated and the default is returned.
                if (!prefs.contains("hex")) return@locked GuiDialogStyle.DEFAULT
                val hex = prefs.getString("hex", null)
                GuiDialogStyle.fromStored(
                    hex = hex,
                    theme = prefs.getString("theme", null),
                    opacity = prefs.getInt("opacity", 100),
                    corners = prefs.getString("corners", null),
                    customHex = hex ?: GuiDialogStyle.DEFAULT.customHex
                )
            }
        }
    }.getOrDefault(GuiDialogStyle.DEFAULT)

    fun save(context: Context, value: GuiDialogStyle): Boolean {
        return runCatching {
            val normalized = value.normalized()
            locked(context) { file ->
                val stream = file.startWrite()
                // failWrite discards the partial write and the exception is rethrown, so save
                // returns false.
                try { stream.write(GuiDialogStyleCodec.encode(normalized).toByteArray(Charsets.UTF_8)); file.finishWrite(stream) } catch (t: Exception) { file.failWrite(stream); throw t }
                // Reading back confirms that the stored text decodes to exactly the normalized
                // value.
                GuiDialogStyleCodec.decode(file.openRead().use { BufferedReader(InputStreamReader(it, Charsets.UTF_8)).readText() }) == normalized
            }
        }.getOrDefault(false)
    }

    private fun <T> locked(context: Context, action: (AtomicFile) -> T): T = synchronized(monitor) {
        // If the directory neither exists nor can be created, check throws and the caller's
        // runCatching absorbs it.
        val directory = File(context.applicationContext.filesDir, DIR).apply { check(isDirectory || mkdirs()) }
        RandomAccessFile(File(directory, "settings.lock"), "rw").channel.use { channel ->
            channel.lock().use { action(AtomicFile(File(directory, "settings.txt"))) }
        }
    }

    private const val MAX_BYTES = 4096
    private const val DIR = "gui-dialog-style"
    private const val LEGACY = "gui_dialog_personalization_v2"
}
