/*
 * Exposes GameActivity.selectDinerProduct as a one-argument function taking an Int product value,
 * bound to one receiver.
 */
package com.lorneto.launcher.game

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private class SelectDinerProductRef(receiver: Any) :
    FunctionReferenceImpl(1, receiver, GameActivity::class.java, "selectDinerProduct", "selectDinerProduct(I)V", 0),
    Function1<Int, Any?> {
    /**
     * The product value is forwarded unchecked.
     */
    override fun invoke(product: Int) { (receiver as GameActivity).selectDinerProduct(product) }
}
