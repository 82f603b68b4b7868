/*
 * Launcher whose launch always returns ClientNotConfigured, ignoring the request.
 */
package com.lorneto.launcher.core.game

class StubGameLauncher : GameLauncher {
    override suspend fun launch(request: GameLaunchRequest): GameLaunchResult =
        GameLaunchResult.ClientNotConfigured
}
