/*
 * Exposes GameActivity.inventoryAction as a Function1 over InventoryAction, bound to the receiver
 * given at construction.
 */
package com.lorneto.launcher.game

import com.lorneto.launcher.core.game.InventoryAction
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private class InventoryActionRef(receiver: Any) :
    FunctionReferenceImpl(1, receiver, GameActivity::class.java, "inventoryAction", "inventoryAction(Lcom/lorneto/launcher/core/game/InventoryAction;)V", 0),
    Function1<InventoryAction, Any?> {
    /**
     * The receiver is cast on each call, so anything other than a GameActivity fails here.
     */
    override fun invoke(action: InventoryAction) {
        (receiver as GameActivity).inventoryAction(action)
    }
}
