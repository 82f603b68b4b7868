/*
 * Exposes GameActivity.donorStorageAction as a Function1 over StorageAction, bound to the receiver
 * given at construction.
 */
package com.lorneto.launcher.game

import com.lorneto.launcher.core.game.StorageAction
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private class DonorStorageActionRef(receiver: Any) :
    FunctionReferenceImpl(1, receiver, GameActivity::class.java, "donorStorageAction", "donorStorageAction(Lcom/lorneto/launcher/core/game/StorageAction;)V", 0),
    Function1<StorageAction, Any?> {
    /**
     * The receiver is cast on each call, so anything other than a GameActivity fails here.
     */
    override fun invoke(action: StorageAction) { (receiver as GameActivity).donorStorageAction(action) }
}
