/*
 * Holds one modpack entry: its target path, byte size and SHA-256 text.
 */
package com.lorneto.launcher.data.modpacks

data class ModpackFile(
    val path: String,
    val size: Long,
    val sha256: String,
)
