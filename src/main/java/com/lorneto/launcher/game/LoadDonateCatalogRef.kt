/*
 * Adapts a bound GameActivity into a no-argument function whose every call forwards to
 * loadDonateCatalog.
 */
package com.lorneto.launcher.game

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class LoadDonateCatalogRef(receiver: Any) :
    FunctionReferenceImpl(0, receiver, GameActivity::class.java, "loadDonateCatalog", "loadDonateCatalog()V", 0),
    Function0<Any?> {
    /**
     * The call returns Unit.
     */
    override fun invoke() { (receiver as GameActivity).loadDonateCatalog() }
}
