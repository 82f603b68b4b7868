/*
 * Wraps the parsed cache entries in manifest order.
 */
package com.lorneto.launcher.data.cache

data class CacheManifest(val entries: List<CacheEntry>)
