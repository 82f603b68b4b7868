/*
 * Persists at most one pending donation SKU per lower-cased host, port and nickname, stored as a
 * small JSON record named by the SHA-256 hex of those values. Every public call runs under an
 * exclusive file-channel lock on a sibling lock file, so readers and writers of the same key are
 * serialised. reserve refuses while a record exists, complete removes it when the SKU matches or
 * none is stored, and restore reports the stored SKU.
 */
package com.lorneto.launcher.core.game

import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONObject

class DonationRequestJournal(root: File, nickname: String, host: String, port: Int) {
    private val directory = File(root, "donate-pending-v1")
    private val key = MessageDigest.getInstance("SHA-256")
        .digest("${host.lowercase(Locale.ROOT)}\u0000$port\u0000${nickname.lowercase(Locale.ROOT)}".toByteArray())
        .joinToString("") { "%02x".format(it.toInt() and 255) }
    private val record = AtomicFile(File(directory, "$key.json"))

    private fun <T> locked(block: () -> T): T {
        if (!directory.isDirectory && !directory.mkdirs()) throw IOException("Pending request storage unavailable")
        // channel.lock() blocks until the exclusive lock is granted, and closing it releases the
        // lock after block returns or throws.
        return RandomAccessFile(File(directory, "$key.lock"), "rw").use { file ->
            file.channel.use { channel ->
                channel.lock().use { block() }
            }
        }
    }

    private fun readId(): Int? {
        val bytes = try { record.readFully() } catch (exception: FileNotFoundException) {
            // A missing file counts as "no request" only when neither the base file nor its backup
            // exists; otherwise the error propagates.
            if (record.baseFile.exists() || File(record.baseFile.path + ".bak").exists()) throw exception
            return null
        }
        if (bytes.size > 1024) throw IOException("Invalid pending request")
        return try {
            val json = JSONObject(bytes.toString(Charsets.UTF_8))
            val id = json.opt("sku") as? Number
            // The SKU must be a whole, non-negative number: 5.0 is accepted as 5, while 5.5 or -1
            // is rejected.
            if (json.optInt("schema") != 1 || id == null || id.toDouble() != id.toInt().toDouble() ||
                id.toInt() < 0 || json.optLong("created", -1) < 0
            ) throw IOException("Invalid pending request")
            id.toInt()
        } catch (exception: IOException) {
            throw exception
        } catch (_: Exception) {
            throw IOException("Unreadable pending request")
        }
    }

    fun restore(): Int? = locked { readId() }

    fun reserve(sku: Int) = locked {
        require(sku >= 0 && sku != 123)
        if (readId() != null) throw IOException("A previous request is unresolved")
        val stream = record.startWrite()
        try {
            stream.write(JSONObject().put("schema", 1).put("sku", sku)
                .put("created", System.currentTimeMillis()).toString().toByteArray())
            record.finishWrite(stream)
        } catch (exception: Exception) {
            // failWrite discards the partial write and leaves any earlier record in place.
            record.failWrite(stream)
            throw exception
        }
    }

    fun complete(sku: Int) = locked {
        val stored = readId()
        if (stored != null && stored != sku) throw IOException("Receipt does not match the pending request")
        record.delete()
        // Checking again after delete makes a removal that did not happen fail loudly instead of
        // leaving a stale reservation.
        if (record.baseFile.exists()) throw IOException("Pending request could not be removed")
    }
}
