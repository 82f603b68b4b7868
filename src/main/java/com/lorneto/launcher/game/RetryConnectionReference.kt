/*
 * Wraps GameActivity.retryConnection as a zero-argument function bound to one activity.
 */
package com.lorneto.launcher.game

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("FunctionName")
private class RetryConnectionReference(receiver: Any?) : FunctionReferenceImpl(
    0,
    receiver,
    GameActivity::class.java,
    "retryConnection",
    "retryConnection()V",
    0
), () -> Any? {
    /**
     * A receiver that is not a GameActivity throws here.
     */
    override fun invoke() {
        (receiver as GameActivity).retryConnection()
    }
}
