package com.lorneto.launcher.runtime

internal data class RuntimeRecord(
    val raw: String,
    val version: Long,
    val digest: String,
    val clock: RuntimeClock,
)
