/*
 * Computes HMAC-SHA256 over the given bytes with a key held in the Android Keystore, creating that
 * key under a fixed alias on first use.
 */
package com.lorneto.launcher.runtime

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey

internal class RuntimeDeviceSeal {
    /**
     * Synchronized, so calls on one instance cannot both generate the key at once.
     */
    @Synchronized
    fun mac(bytes: ByteArray): ByteArray {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val alias = "yankyzz.runtime.cache.v1"
        // A missing entry, or one that is not a SecretKey, leads to a new key being generated
        // under the same alias, and earlier MACs will then no longer match.
        val key = store.getKey(alias, null) as? SecretKey ?: run {
            val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256, "AndroidKeyStore")
            generator.init(
                KeyGenParameterSpec.Builder(
                    alias,
                    KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
                )
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .build()
            )
            generator.generateKey()
        }
        // A fresh Mac is made for each call, so no Mac state is shared between calls.
        return Mac.getInstance("HmacSHA256").run {
            init(key)
            doFinal(bytes)
        }
    }
}
