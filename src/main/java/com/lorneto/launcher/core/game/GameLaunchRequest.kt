/*
 * Carries the nickname, target server and graphics settings for one launch.
 */
package com.lorneto.launcher.core.game

import com.lorneto.launcher.data.model.GameGraphicsSettings

data class GameLaunchRequest(
    val nickname: String,
    val serverIp: String,
    val serverPort: Int,
    val graphics: GameGraphicsSettings = GameGraphicsSettings()
) {
    /**
     * Read-only aliases of serverIp and serverPort.
     */
    val host: String get() = serverIp
    val port: Int get() = serverPort
}
