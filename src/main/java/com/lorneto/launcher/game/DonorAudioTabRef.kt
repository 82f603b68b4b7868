/*
 * Exposes GameActivity.donorAudioTab as a one-argument function over an Int tab, bound to the
 * receiver given at construction.
 */
package com.lorneto.launcher.game

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private class DonorAudioTabRef(receiver: Any) :
    FunctionReferenceImpl(1, receiver, GameActivity::class.java, "donorAudioTab", "donorAudioTab(I)V", 0),
    Function1<Int, Any?> {
    /**
     * The tab value is forwarded unchecked.
     */
    override fun invoke(tab: Int) { (receiver as GameActivity).donorAudioTab(tab) }
}
