/*
 * Wraps a GameActivity as a two-argument function that passes a DonateItem and an optional
 * DonateCarColor on to its buyDonateItem method.
 */
package com.lorneto.launcher.game

import com.lorneto.launcher.core.game.DonateCarColor
import com.lorneto.launcher.core.game.DonateItem
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

private class BuyDonateItemRef(receiver: Any) :
    FunctionReferenceImpl(2, receiver, GameActivity::class.java, "buyDonateItem", "buyDonateItem(Lcom/lorneto/launcher/core/game/DonateItem;Lcom/lorneto/launcher/core/game/DonateCarColor;)V", 0),
    Function2<DonateItem, DonateCarColor?, Any?> {
    /**
     * A null color is passed through unchanged; the receiver is cast on every call.
     */
    override fun invoke(item: DonateItem, color: DonateCarColor?) {
        (receiver as GameActivity).buyDonateItem(item, color)
    }
}
