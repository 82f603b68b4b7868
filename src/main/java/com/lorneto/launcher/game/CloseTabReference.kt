/*
 * Wraps GameActivity.closeTab as a zero-argument function bound to one activity.
 */
package com.lorneto.launcher.game

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("FunctionName")
private class CloseTabReference(receiver: Any?) : FunctionReferenceImpl(
    0,
    receiver,
    GameActivity::class.java,
    "closeTab",
    "closeTab()V",
    0
), () -> Any? {
    /**
     * Casting fails unless the receiver is a GameActivity.
     */
    override fun invoke() {
        (receiver as GameActivity).closeTab()
    }
}
