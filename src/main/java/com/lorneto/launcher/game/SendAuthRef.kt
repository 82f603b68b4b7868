/*
 * Exposes GameActivity.sendAuth as a two-argument function taking a JSONObject and a Boolean flag,
 * bound to one receiver.
 */
package com.lorneto.launcher.game

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl
import org.json.JSONObject

private class SendAuthRef(receiver: Any) :
    FunctionReferenceImpl(2, receiver, GameActivity::class.java, "sendAuth", "sendAuth(Lorg/json/JSONObject;Z)V", 0),
    Function2<JSONObject, Boolean, Any?> {
    /**
     * The JSON object and the flag pass through unchanged.
     */
    override fun invoke(json: JSONObject, flag: Boolean) {
        (receiver as GameActivity).sendAuth(json, flag)
    }
}
