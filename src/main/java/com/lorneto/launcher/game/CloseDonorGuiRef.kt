/*
 * Adapts a bound GameActivity into a no-argument function whose every call forwards to
 * closeDonorGui.
 */
package com.lorneto.launcher.game

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 0 matches the empty parameter list in the JVM signature.
 */
private class CloseDonorGuiRef(receiver: Any) :
    FunctionReferenceImpl(0, receiver, GameActivity::class.java, "closeDonorGui", "closeDonorGui()V", 0),
    Function0<Any?> {
    override fun invoke() { (receiver as GameActivity).closeDonorGui() }
}
