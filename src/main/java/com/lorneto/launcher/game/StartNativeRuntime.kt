/*
 * Brings up the native client: it enables crash capture, loads the contract's libraries in listed
 * order while reporting progress, then configures diagnostics and the connection target.
 */
package com.lorneto.launcher.game

import com.lorneto.launcher.core.game.Client1621Contract
import com.lorneto.launcher.core.game.ClientPlugin
import com.lorneto.launcher.core.game.GameLaunchRequest
import com.lorneto.launcher.core.game.GameSessionLog

internal fun startNativeRuntime(activity: GameActivity, nativeTarget: GameLaunchRequest) {
    GameSessionLog.enableNativeCrashCapture(activity)
    // Set before any library loads, so if a load throws, the activity still owns the runtime while
    // librariesLoaded stays false.
    activity.ownsNativeRuntime = true
    Client1621Contract.libraryLoadOrder.forEachIndexed { index, name ->
        GameSessionLog.event(activity, "Load library $name")
        System.loadLibrary(name)
        // Progress is a count: with three libraries, the second load reports (2, 3).
        activity.publishLoading(
            activity.launchProgress.libraryLoaded(index + 1, Client1621Contract.libraryLoadOrder.size)
        )
    }
    activity.librariesLoaded = true
    GameSessionLog.event(
        activity,
        "Native RPC journal enabled=${ClientPlugin.configureDiagnostics(GameSessionLog.nativePath(activity))}"
    )
    // A false result throws IllegalStateException, so the pause state is not set and no configured
    // progress is published.
    check(ClientPlugin.configureConnection(nativeTarget.serverIp, nativeTarget.nickname, nativeTarget.serverPort)) {
        "Check failed."
    }
    ClientPlugin.setPaused(!activity.resumed)
    GameSessionLog.event(activity, "JNI connection target configured")
    activity.publishLoading(activity.launchProgress.configured())
}
