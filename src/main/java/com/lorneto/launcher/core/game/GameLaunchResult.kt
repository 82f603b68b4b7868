/*
 * Outcomes of a launch attempt; only Blocked carries a message, and ClientNotConnected is
 * deprecated in favour of ClientNotConfigured.
 */
package com.lorneto.launcher.core.game

sealed interface GameLaunchResult {
    data object Started : GameLaunchResult
    data object ClientNotConfigured : GameLaunchResult
    @Deprecated("Use ClientNotConfigured")
    data object ClientNotConnected : GameLaunchResult
    data object Failed : GameLaunchResult
    data class Blocked(val message: String) : GameLaunchResult
}
