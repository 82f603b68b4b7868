/*
 * Exposes GameActivity.selectTaxiOption as a two-argument function over a TaxiOption and an Int
 * index, bound to one receiver.
 */
package com.lorneto.launcher.game

import com.lorneto.launcher.core.game.TaxiOption
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

private class SelectTaxiOptionRef(receiver: Any) :
    FunctionReferenceImpl(2, receiver, GameActivity::class.java, "selectTaxiOption", "selectTaxiOption(Lcom/lorneto/launcher/core/game/TaxiOption;I)V", 0),
    Function2<TaxiOption, Int, Any?> {
    /**
     * Both arguments are forwarded in order, and the index is not range-checked.
     */
    override fun invoke(option: TaxiOption, index: Int) { (receiver as GameActivity).selectTaxiOption(option, index) }
}
