/*
 * Adapts a bound GameActivity into a no-argument function, and each call runs that activity's
 * closeDonate method.
 */
package com.lorneto.launcher.game

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class CloseDonateRef(receiver: Any) :
    FunctionReferenceImpl(0, receiver, GameActivity::class.java, "closeDonate", "closeDonate()V", 0),
    Function0<Any?> {
    /**
     * Throws ClassCastException if the receiver is not a GameActivity.
     */
    override fun invoke() { (receiver as GameActivity).closeDonate() }
}
