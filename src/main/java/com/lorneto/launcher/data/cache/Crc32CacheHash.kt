package com.lorneto.launcher.data.cache

import java.io.File
import java.util.zip.CRC32

/**
 * CRC32 of a file as an unsigned decimal number, the form hash.json uses. active runs before each
 * 64 KiB read, so throwing from it stops hashing between chunks.
 */
object Crc32CacheHash : CacheHashAlgorithm {
    override fun hash(file: File): String = hash(file) {}

    fun hash(file: File, active: () -> Unit): String {
        val crc = CRC32()
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                active()
                val read = input.read(buffer)
                if (read < 0) break
                crc.update(buffer, 0, read)
            }
        }
        return crc.value.toString()
    }
}
