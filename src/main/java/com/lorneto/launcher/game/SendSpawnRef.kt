/*
 * Adapts a bound GameActivity into a no-argument function whose every call forwards to sendSpawn.
 */
package com.lorneto.launcher.game

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class SendSpawnRef(receiver: Any) :
    FunctionReferenceImpl(0, receiver, GameActivity::class.java, "sendSpawn", "sendSpawn()V", 0),
    Function0<Any?> {
    /**
     * The receiver is cast on every call.
     */
    override fun invoke() { (receiver as GameActivity).sendSpawn() }
}
