/*
 * Computes SHA-256 digests as lowercase hex for byte arrays and files.
 */
package com.lorneto.launcher.data.modpacks

import java.io.File
import java.security.MessageDigest

object ModpackHash {
    fun bytes(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).hex()

    /**
     * Reads the file in 64 KiB blocks and calls check before each read, so a check that throws
     * stops hashing while use still closes the stream.
     */
    fun file(file: File, check: () -> Unit = {}): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(65536)
            while (true) {
                check()
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().hex()
    }

    /**
     * Masking with 0xff keeps negative bytes to two digits, so -1 becomes ff and a digest gives 64
     * characters.
     */
    private fun ByteArray.hex(): String = joinToString("") { "%02x".format(it.toInt() and 0xff) }
}
