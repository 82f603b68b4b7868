/*
 * Parses a raw JSON document, enforces its exact keys, types, bounds and timestamps, rebuilds the
 * signed bytes, and checks an Ed25519 signature with a 32-byte public key. Every failure throws
 * through reject, so the first rule broken sets the reason.
 */
package com.lorneto.launcher.runtime

import com.google.crypto.tink.subtle.Ed25519Verify
import java.time.Instant
import java.util.Base64

class RuntimeDocumentVerifier(publicKey: ByteArray) {
    /**
     * Copied so the caller's array cannot change the key.
     */
    private val key = publicKey.copyOf()

    fun verify(raw: String): RuntimeDocument {
        val v = RuntimeJson.parse(raw)
        // Exactly these nine keys; schema must equal the Long 1.
        if (v.keys != setOf("schema", "project", "enabled", "version", "issued_at", "expires_at", "message", "contact_url", "signature") || v["schema"] != 1L || v["project"] != "yankyzz" || v["enabled"] !is Boolean) reject(RuntimeReason.BAD_DOCUMENT)
        val signature = v["signature"] as? String ?: reject(RuntimeReason.BAD_DOCUMENT)
        // Tested before the key size, so unsigned input reports UNSIGNED even without a key.
        if (signature.isEmpty()) reject(RuntimeReason.UNSIGNED)
        if (key.size != 32) reject(RuntimeReason.UNPROVISIONED)
        val version = v["version"] as? Long ?: reject(RuntimeReason.BAD_DOCUMENT)
        // Range is 1 to 2^53−1.
        if (version !in 1L..((1L shl 53) - 1)) reject(RuntimeReason.BAD_DOCUMENT)
        val issued = v["issued_at"] as? String ?: reject(RuntimeReason.BAD_DOCUMENT)
        val expires = v["expires_at"] as? String ?: reject(RuntimeReason.BAD_DOCUMENT)
        val message = v["message"] as? String ?: reject(RuntimeReason.BAD_DOCUMENT)
        val contact = v["contact_url"] as? String ?: reject(RuntimeReason.BAD_DOCUMENT)
        if (message.length > 1000 || contact.length > 2048) reject(RuntimeReason.BAD_DOCUMENT)
        val format = Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}Z")
        if (!format.matches(issued) || !format.matches(expires)) reject(RuntimeReason.BAD_DOCUMENT)
        val issue = runCatching { Instant.parse(issued).epochSecond }.getOrElse { reject(RuntimeReason.BAD_DOCUMENT) }
        val expiry = runCatching { Instant.parse(expires).epochSecond }.getOrElse { reject(RuntimeReason.BAD_DOCUMENT) }
        // Rejects times that parse but print back differently.
        if (Instant.ofEpochSecond(issue).toString() != issued || Instant.ofEpochSecond(expiry).toString() != expires) reject(RuntimeReason.BAD_DOCUMENT)
        // At most one day: 00:00:00Z to next day 00:00:01Z is 86401 seconds, rejected.
        if (issue < 0 || expiry <= issue || expiry - issue > 86400) reject(RuntimeReason.BAD_DOCUMENT)
        // Signed payload: all fields except the signature, sorted by key, as compact JSON
        val set = v.filterKeys { it != "signature" }.toSortedMap().entries
        // Prefix line then keys in sorted order; values other than string, boolean or Long fail.
        val canonical = ("YANKYZZ_RUNTIME_SYNC_V1\n" + set.joinToString(",", "{", "}") { (k, x) ->
            "${RuntimeJson.quote(k)}:${when (x) { is String -> RuntimeJson.quote(x); is Boolean, is Long -> x.toString(); else -> reject(RuntimeReason.BAD_DOCUMENT) }}"
        }).toByteArray()
        val sig = runCatching { Base64.getDecoder().decode(signature) }.getOrElse { reject(RuntimeReason.BAD_SIGNATURE) }
        // 64 bytes is the Ed25519 signature size; re-encoding must match, refusing non-canonical
        // Base64.
        if (sig.size != 64 || Base64.getEncoder().encodeToString(sig) != signature) reject(RuntimeReason.BAD_SIGNATURE)
        // Any verifier exception maps to BAD_SIGNATURE.
        try { Ed25519Verify(key).verify(sig, canonical) } catch (e: Exception) { reject(RuntimeReason.BAD_SIGNATURE) }
        return RuntimeDocument((v["enabled"] as Boolean), version, issue, expiry, message, contact, canonical, raw)
    }
}
