/*
 * Exposes GameActivity.donorCasesAction as a Function1 over CasesAction, bound to the receiver
 * given at construction.
 */
package com.lorneto.launcher.game

import com.lorneto.launcher.core.game.CasesAction
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private class DonorCasesActionRef(receiver: Any) :
    FunctionReferenceImpl(1, receiver, GameActivity::class.java, "donorCasesAction", "donorCasesAction(Lcom/lorneto/launcher/core/game/CasesAction;)V", 0),
    Function1<CasesAction, Any?> {
    /**
     * The receiver is cast on each call, so it must be a GameActivity.
     */
    override fun invoke(action: CasesAction) { (receiver as GameActivity).donorCasesAction(action) }
}
