/*
 * Bundles the launcher config, servers, news and manifest; with all defaults it is an empty
 * FALLBACK bundle with no error.
 */
package com.lorneto.launcher.data.model

data class ConfigBundle(
    val launcher: LauncherConfig = LauncherConfig(),
    val servers: List<ServerDefinition> = emptyList(),
    val news: List<NewsItem> = emptyList(),
    val manifest: LauncherManifest = LauncherManifest(),
    val source: ConfigSource = ConfigSource.FALLBACK,
    val error: String? = null
)
