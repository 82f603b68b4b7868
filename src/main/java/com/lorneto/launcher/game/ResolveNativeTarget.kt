/*
 * Resolves the selected launch target through GameTargetResolver and logs both the request and the
 * result, so the session log records the logical host next to the address handed to native code.
 */
package com.lorneto.launcher.game

import com.lorneto.launcher.core.game.GameLaunchRequest
import com.lorneto.launcher.core.game.GameSessionLog
import com.lorneto.launcher.core.game.GameTargetResolver

internal fun resolveNativeTarget(activity: GameActivity, target: GameLaunchRequest): GameLaunchRequest {
    GameSessionLog.network(activity, "LAUNCHER")
    GameSessionLog.event(activity, "LAUNCHER → DNS: resolve selected host=${target.host} port=${target.port}")
    val resolved = GameTargetResolver.resolve(target)
    GameSessionLog.event(
        activity,
        "DNS → JNI: IPv4=${resolved.host} port=${resolved.port}; logical host=${target.host}"
    )
    return resolved
}
