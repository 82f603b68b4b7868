/*
 * Checks that the installed package has exactly one signing certificate whose SHA-256 hex digest
 * equals the expected value. Any exception while reading package info gives false.
 */
package com.lorneto.launcher.runtime

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.security.MessageDigest

object RuntimeApkIdentity {
    fun matches(
        context: Context,
        expected: String = "a3d741d6597887bbfcacb7d39bb9ea3406700c7e9aa0806116c78eff89d38a29"
    ): Boolean =
        runCatching {
            // API 28 and later use signing certificates; older releases fall back to the
            // deprecated signatures flag.
            val info = context.packageManager.getPackageInfo(
                context.packageName,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    PackageManager.GET_SIGNING_CERTIFICATES
                } else {
                    @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
                }
            )
            val signers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // A null signingInfo gives an empty list, which fails the single-signer check.
                info.signingInfo?.apkContentsSigners
            } else {
                @Suppress("DEPRECATION") info.signatures
            }.orEmpty()
            // Each digest becomes 64 lowercase hex characters, the format that matchesDigests
            // requires.
            val digests = signers.map { signer ->
                MessageDigest.getInstance("SHA-256").digest(signer.toByteArray())
                    .joinToString("") { "%02x".format(it) }
            }
            matchesDigests(digests, expected)
        }.getOrDefault(false)

    /**
     * Two or more signers fail, as does an expected value that is not 64 lowercase hex characters.
     */
    fun matchesDigests(active: List<String>, expected: String): Boolean =
        expected.matches(Regex("[a-f0-9]{64}")) && active.size == 1 && active.single() == expected
}
