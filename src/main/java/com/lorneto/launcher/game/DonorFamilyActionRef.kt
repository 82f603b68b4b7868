/*
 * Exposes GameActivity.donorFamilyAction as a Function1 over FamilyAction, bound to the receiver
 * given at construction.
 */
package com.lorneto.launcher.game

import com.lorneto.launcher.core.game.FamilyAction
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private class DonorFamilyActionRef(receiver: Any) :
    FunctionReferenceImpl(1, receiver, GameActivity::class.java, "donorFamilyAction", "donorFamilyAction(Lcom/lorneto/launcher/core/game/FamilyAction;)V", 0),
    Function1<FamilyAction, Any?> {
    /**
     * The receiver is cast on each call, so anything other than a GameActivity fails here.
     */
    override fun invoke(action: FamilyAction) { (receiver as GameActivity).donorFamilyAction(action) }
}
