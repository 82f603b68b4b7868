/*
 * Bundles a raw document with its version, digest and a clock reading.
 */
package com.lorneto.launcher.runtime

data class RuntimeRecord(
    val raw: String,
    val version: Long,
    val digest: String,
    val clock: RuntimeClock,
)
