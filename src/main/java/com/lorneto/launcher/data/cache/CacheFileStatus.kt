/*
 * Gives the result of checking a local cache file; only VALID permits launch.
 */
package com.lorneto.launcher.data.cache

enum class CacheFileStatus {
    MISSING, SIZE_MISMATCH, HASH_MISMATCH, SIZE_ONLY, VALID;

    val permitsLaunch: Boolean get() = this == VALID
}
