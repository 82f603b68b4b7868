/*
 * Wraps another GameLauncher. Each launch first asks the runtime manager for authorization and
 * returns Blocked, without calling the delegate, when that answer blocks play.
 */
package com.lorneto.launcher.runtime

import com.lorneto.launcher.core.game.GameLaunchRequest
import com.lorneto.launcher.core.game.GameLaunchResult
import com.lorneto.launcher.core.game.GameLauncher

internal class RuntimeLicensedLauncher(
    private val delegate: GameLauncher,
    private val runtime: RuntimeSyncManager,
) : GameLauncher {
    override suspend fun launch(request: GameLaunchRequest): GameLaunchResult {
        if (runtime.authorizePlay().blocksPlay) {
            return GameLaunchResult.Blocked("Доступ к лаунчеру не подтверждён.")
        }
        return delegate.launch(request)
    }
}
