/*
 * Exposes GameActivity.donorGuiAction as a one-argument function over an Int action code, bound to
 * one receiver.
 */
package com.lorneto.launcher.game

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private class DonorGuiActionRef(receiver: Any) :
    FunctionReferenceImpl(1, receiver, GameActivity::class.java, "donorGuiAction", "donorGuiAction(I)V", 0),
    Function1<Int, Any?> {
    /**
     * The action code is forwarded unchecked.
     */
    override fun invoke(action: Int) { (receiver as GameActivity).donorGuiAction(action) }
}
