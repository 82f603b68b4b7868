/*
 * Adapts a bound GameActivity into a no-argument function whose every call forwards to
 * refreshInventory.
 */
package com.lorneto.launcher.game

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class RefreshInventoryRef(receiver: Any) :
    FunctionReferenceImpl(0, receiver, GameActivity::class.java, "refreshInventory", "refreshInventory()V", 0),
    Function0<Any?> {
    /**
     * The receiver is cast on every call.
     */
    override fun invoke() { (receiver as GameActivity).refreshInventory() }
}
