/*
 * Adapts a bound GameActivity into a no-argument function whose every call forwards to
 * closeInventory.
 */
package com.lorneto.launcher.game

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Name and signature identify closeInventory for reflection and equality.
 */
private class CloseInventoryRef(receiver: Any) :
    FunctionReferenceImpl(0, receiver, GameActivity::class.java, "closeInventory", "closeInventory()V", 0),
    Function0<Any?> {
    override fun invoke() { (receiver as GameActivity).closeInventory() }
}
