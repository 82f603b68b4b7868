/*
 * Hashes a cache file to a string that is read as a decimal number.
 */
package com.lorneto.launcher.data.cache

import java.io.File

fun interface CacheHashAlgorithm {
    fun hash(file: File): String
}
