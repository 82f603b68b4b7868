/*
 * Exposes GameActivity.donorRewardsAction as a Function1 over RewardsAction, bound to the receiver
 * given at construction.
 */
package com.lorneto.launcher.game

import com.lorneto.launcher.core.game.RewardsAction
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private class DonorRewardsActionRef(receiver: Any) :
    FunctionReferenceImpl(1, receiver, GameActivity::class.java, "donorRewardsAction", "donorRewardsAction(Lcom/lorneto/launcher/core/game/RewardsAction;)V", 0),
    Function1<RewardsAction, Any?> {
    /**
     * The receiver is cast on each call, so anything other than a GameActivity fails here.
     */
    override fun invoke(action: RewardsAction) { (receiver as GameActivity).donorRewardsAction(action) }
}
