/*
 * Holds one manifest file record; relativePath is path and name joined without a separator.
 */
package com.lorneto.launcher.data.cache

data class CacheEntry(
    val name: String,
    val path: String,
    val size: Long,
    val hash: String,
    val date: Long
) {
    val relativePath: String get() = "$path$name"
}
