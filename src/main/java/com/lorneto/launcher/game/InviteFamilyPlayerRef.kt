/*
 * Exposes GameActivity.inviteFamilyPlayer as a one-argument function taking an Int player value,
 * bound to one receiver.
 */
package com.lorneto.launcher.game

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private class InviteFamilyPlayerRef(receiver: Any) :
    FunctionReferenceImpl(1, receiver, GameActivity::class.java, "inviteFamilyPlayer", "inviteFamilyPlayer(I)V", 0),
    Function1<Int, Any?> {
    /**
     * The player value is forwarded unchecked.
     */
    override fun invoke(player: Int) { (receiver as GameActivity).inviteFamilyPlayer(player) }
}
