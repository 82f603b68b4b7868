/*
 * Wraps a cache version string, which defaults to "0.0" when none is given.
 */
package com.lorneto.launcher.data.model

data class CacheVersion(val value: String = "0.0")
