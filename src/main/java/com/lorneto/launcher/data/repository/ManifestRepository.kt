/*
 * Manifest source contract; implementations that don't override sourceDescription report "local
 * assets".
 */
package com.lorneto.launcher.data.repository

import com.lorneto.launcher.data.model.LauncherManifest

interface ManifestRepository {
    val sourceDescription: String
        get() = "local assets"

    suspend fun loadManifest(): LauncherManifest
}
