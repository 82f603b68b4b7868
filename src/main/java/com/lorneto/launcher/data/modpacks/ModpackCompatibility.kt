/*
 * Lists the client versions, base-cache fingerprints and texture variants a modpack accepts.
 */
package com.lorneto.launcher.data.modpacks

data class ModpackCompatibility(
    val clientVersions: List<String>,
    val baseCacheFingerprints: List<String>,
    val textureVariants: List<String>,
)
