/*
 * Wraps GameActivity.notificationAction as a two-argument function bound to one activity.
 */
package com.lorneto.launcher.game

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 2 and signature (JI)V describe a Long key followed by an Int action.
 */
@Suppress("FunctionName")
private class NotificationActionReference(receiver: Any?) : FunctionReferenceImpl(
    2,
    receiver,
    GameActivity::class.java,
    "notificationAction",
    "notificationAction(JI)V",
    0
), (Long, Int) -> Any? {
    override fun invoke(key: Long, action: Int) {
        (receiver as GameActivity).notificationAction(key, action)
    }
}
