/*
 * Pairs a loaded CacheManifest with a source string and an optional warning.
 */
package com.lorneto.launcher.data.cache

data class LoadedCacheManifest(val manifest: CacheManifest, val source: String, val warning: String? = null)
