/*
 * Exposes GameActivity.donorPlatesAction as a Function1 over PlatesAction, bound to the receiver
 * given at construction.
 */
package com.lorneto.launcher.game

import com.lorneto.launcher.core.game.PlatesAction
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private class DonorPlatesActionRef(receiver: Any) :
    FunctionReferenceImpl(1, receiver, GameActivity::class.java, "donorPlatesAction", "donorPlatesAction(Lcom/lorneto/launcher/core/game/PlatesAction;)V", 0),
    Function1<PlatesAction, Any?> {
    /**
     * The receiver is cast on each call, so anything other than a GameActivity fails here.
     */
    override fun invoke(action: PlatesAction) { (receiver as GameActivity).donorPlatesAction(action) }
}
