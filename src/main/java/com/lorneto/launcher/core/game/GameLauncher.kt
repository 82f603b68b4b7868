/*
 * Suspending contract that turns a GameLaunchRequest into a GameLaunchResult.
 */
package com.lorneto.launcher.core.game

interface GameLauncher {
    suspend fun launch(request: GameLaunchRequest): GameLaunchResult
}
