/*
 * Wraps GameActivity.returnToLauncher as a zero-argument function bound to one activity.
 */
package com.lorneto.launcher.game

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("FunctionName")
private class ReturnToLauncherReference(receiver: Any?) : FunctionReferenceImpl(
    0,
    receiver,
    GameActivity::class.java,
    "returnToLauncher",
    "returnToLauncher()V",
    0
), () -> Any? {
    /**
     * The call's result is dropped, so invoke yields Unit.
     */
    override fun invoke() {
        (receiver as GameActivity).returnToLauncher()
    }
}
