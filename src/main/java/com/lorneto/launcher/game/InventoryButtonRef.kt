/*
 * Exposes GameActivity.inventoryButton as a one-argument function taking an Int slot, bound to one
 * receiver.
 */
package com.lorneto.launcher.game

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private class InventoryButtonRef(receiver: Any) :
    FunctionReferenceImpl(1, receiver, GameActivity::class.java, "inventoryButton", "inventoryButton(I)V", 0),
    Function1<Int, Any?> {
    /**
     * The slot is forwarded without any range check.
     */
    override fun invoke(slot: Int) { (receiver as GameActivity).inventoryButton(slot) }
}
