/*
 * Stores one RuntimeRecord as JSON in no-backup storage, sealed with a MAC from the injected seal
 * function so that edited content is caught on load. save builds an inner payload string, seals
 * its bytes, and writes both fields through AtomicFile. load reverses this: it bounds the size,
 * checks the outer keys and MAC, and only then parses the payload into the record. Any mismatch
 * goes to reject with RuntimeReason.CACHE.
 */
package com.lorneto.launcher.runtime

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.security.MessageDigest
import java.util.Base64
import org.json.JSONObject

class RuntimeAndroidCache(
    context: Context,
    private val seal: (ByteArray) -> ByteArray = RuntimeDeviceSeal()::mac
) : RuntimeVerifiedCache {
    private val file = AtomicFile(File(context.noBackupFilesDir, "runtime-security/verified.json"))

    override fun load(): RuntimeRecord? {
        // AtomicFile can leave only the .bak copy after an interrupted write, so either file
        // counts as a cache; with neither, load returns null.
        if (!file.baseFile.exists() && !File("${file.baseFile.path}.bak").exists()) return null
        val bytes = file.openRead().use { runtimeReadBounded(it, 131072) }
        // Content longer than 131072 bytes is rejected rather than parsed.
        if (bytes.size > 131072) reject(RuntimeReason.CACHE)
        val root = RuntimeJson.parse(bytes.toString(Charsets.UTF_8), 131072)
        // The key set must match exactly, so both extra and missing fields are rejected.
        if (root.keys != setOf("payload", "mac")) reject(RuntimeReason.CACHE)
        val payload = root["payload"] as? String ?: reject(RuntimeReason.CACHE)
        // A mac that is not a String, or that is not valid Base64, also ends in reject.
        val expected = runCatching {
            Base64.getDecoder().decode(root["mac"] as String)
        }.getOrElse { reject(RuntimeReason.CACHE) }
        // The stored MAC must match the device-bound seal of the payload
        if (!MessageDigest.isEqual(seal(payload.toByteArray(Charsets.UTF_8)), expected)) {
            reject(RuntimeReason.CACHE)
        }
        // The payload is parsed only after its MAC matches, and with a smaller 65536 limit.
        val value = RuntimeJson.parse(payload, 65536)
        if (value.keys != setOf("raw", "version", "digest", "wall", "elapsed", "boot")) {
            reject(RuntimeReason.CACHE)
        }
        return RuntimeRecord(
            raw = value["raw"] as String,
            version = value["version"] as Long,
            digest = value["digest"] as String,
            clock = RuntimeClock(
                value["wall"] as Long,
                value["elapsed"] as Long,
                value["boot"] as Long
            )
        )
    }

    override fun save(record: RuntimeRecord) {
        // These six names must equal the key set that load demands.
        val payload = JSONObject()
            .put("raw", record.raw)
            .put("version", record.version)
            .put("digest", record.digest)
            .put("wall", record.clock.wallSeconds)
            .put("elapsed", record.clock.elapsedMillis)
            .put("boot", record.clock.boot)
            .toString()
        val root = JSONObject()
            .put("payload", payload)
            .put("mac", Base64.getEncoder().encodeToString(seal(payload.toByteArray(Charsets.UTF_8))))
            .toString()
        file.baseFile.parentFile!!.also { check(it.isDirectory || it.mkdirs()) }
        val output = file.startWrite()
        try {
            output.write(root.toByteArray(Charsets.UTF_8))
            file.finishWrite(output)
        } catch (error: Exception) {
            // failWrite drops the partial output, so the previous file stays readable.
            file.failWrite(output)
            throw error
        }
    }
}
