/*
 * Classifies a local file against its entry by checking that it exists, then its size, then its
 * hash. Hashing runs only when the sizes match.
 */
package com.lorneto.launcher.data.cache

import java.io.File

object CacheIntegrityVerifier {
    fun inspect(entry: CacheEntry, local: File, algorithm: CacheHashAlgorithm = Crc32CacheHash): CacheFileStatus =
        when {
            !local.isFile -> CacheFileStatus.MISSING
            local.length() != entry.size -> CacheFileStatus.SIZE_MISMATCH
            entry.hash.isEmpty() -> CacheFileStatus.SIZE_ONLY
            // Compared as numbers, so leading zeros are ignored and unparsable output is
            // HASH_MISMATCH.
            algorithm.hash(local).toLongOrNull() == entry.hash.toLong() -> CacheFileStatus.VALID
            else -> CacheFileStatus.HASH_MISMATCH
        }
}
