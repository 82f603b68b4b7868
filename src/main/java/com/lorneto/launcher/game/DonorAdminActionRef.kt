package com.lorneto.launcher.game

import com.lorneto.launcher.core.game.AdminToolsAction
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Private to this file; other code sees it only through its Function1<AdminToolsAction, Any?>
 * type.
 */
private class DonorAdminActionRef(receiver: Any) :
    FunctionReferenceImpl(1, receiver, GameActivity::class.java, "donorAdminAction", "donorAdminAction(Lcom/lorneto/launcher/core/game/AdminToolsAction;)V", 0),
    Function1<AdminToolsAction, Any?> {
    override fun invoke(action: AdminToolsAction) { (receiver as GameActivity).donorAdminAction(action) }
}
