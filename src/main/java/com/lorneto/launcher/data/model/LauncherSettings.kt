/*
 * Holds the launcher's preferences as an immutable value, where any field not given takes its
 * default, such as 30-second refresh.
 */
package com.lorneto.launcher.data.model

data class LauncherSettings(
    val selectedServerKey: String? = null,
    val autoRefresh: Boolean = true,
    val refreshIntervalSeconds: Int = 30,
    val animationsEnabled: Boolean = true,
    val soundsEnabled: Boolean = false,
    val autumnLeavesEnabled: Boolean = true,
    val language: String = "ru",
    val graphics: GameGraphicsSettings = GameGraphicsSettings()
)
