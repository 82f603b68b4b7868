/*
 * Wraps GameActivity.donorMarketAction as a one-argument function bound to one activity.
 */
package com.lorneto.launcher.game

import com.lorneto.launcher.core.game.MarketAction
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 1 and the JVM signature taking a MarketAction must match the invoked method.
 */
@Suppress("FunctionName")
private class DonorMarketActionReference(receiver: Any?) :
    FunctionReferenceImpl(1, receiver, GameActivity::class.java, "donorMarketAction", "donorMarketAction(Lcom/lorneto/launcher/core/game/MarketAction;)V", 0),
    (MarketAction) -> Any? {
    override fun invoke(action: MarketAction) {
        (receiver as GameActivity).donorMarketAction(action)
    }
}
