/*
 * Holds launcher settings as an immutable data class in which every property has a default, so
 * constructing it with no arguments yields a complete configuration; changed settings come from
 * copy().
 */
package com.lorneto.launcher.data.model

/**
 * Because data-class equality compares every field, two configs differing only in, say,
 * refreshIntervalSeconds are unequal.
 */
data class LauncherConfig(
    val launcherVersion: String = "11.02",
    val manifestUrl: String = "https://cdn.launcher-host.example/client/manifest.json",
    val cacheBaseUrl: String = "https://cdn.launcher-host.example/",
    val newsUrl: String = "https://cdn.launcher-host.example/client/News.json",
    val serversUrl: String = "https://cdn.launcher-host.example/client/servers.json",
    val modpacksCatalogUrl: String = "https://cdn.launcher-host.example/client/sborka.json",
    val maintenance: Boolean = false,
    val maintenanceMessage: String = "На сервере проводятся технические работы",
    val support: SupportLinks = SupportLinks(),
    val autoRefreshDefault: Boolean = true,
    val refreshIntervalSeconds: Int = 30,
    val animationsEnabled: Boolean = true,
    val soundsEnabled: Boolean = false,
    val language: String = "ru",
)
