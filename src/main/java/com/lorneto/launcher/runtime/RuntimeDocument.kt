/*
 * Carries a verified runtime document's values and signed bytes; failures throw with a reason.
 */
package com.lorneto.launcher.runtime

import java.security.MessageDigest

data class RuntimeDocument(
    val enabled: Boolean,
    val version: Long,
    val issuedAt: Long,
    val expiresAt: Long,
    val message: String,
    val contactUrl: String,
    val canonical: ByteArray,
    val raw: String,
) {
    /**
     * Lowercase hex SHA-256 of the signed bytes, recomputed on each read.
     */
    val digest: String get() = MessageDigest.getInstance("SHA-256").digest(canonical).joinToString("") { "%02x".format(it) }
}

internal fun reject(reason: RuntimeReason): Nothing = throw RuntimeRejected(reason)
