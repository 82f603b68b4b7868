/*
 * Exposes GameActivity.donorTuningAction as a Function1 over TuningAction, bound to the receiver
 * given at construction.
 */
package com.lorneto.launcher.game

import com.lorneto.launcher.core.game.TuningAction
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private class DonorTuningActionRef(receiver: Any) :
    FunctionReferenceImpl(1, receiver, GameActivity::class.java, "donorTuningAction", "donorTuningAction(Lcom/lorneto/launcher/core/game/TuningAction;)V", 0),
    Function1<TuningAction, Any?> {
    /**
     * The receiver is cast on each call, so anything other than a GameActivity fails here.
     */
    override fun invoke(action: TuningAction) { (receiver as GameActivity).donorTuningAction(action) }
}
