/*
 * Immutable notification record; deadline may be null, and pending, error and duration default to
 * false, false and zero.
 */
package com.lorneto.launcher.core.game

data class GameNotification(
    val key: Long,
    val id: Int,
    val subId: Int,
    val type: Int,
    val text: String,
    val button: String,
    val deadline: Long?,
    val pending: Boolean = false,
    val error: Boolean = false,
    val durationMillis: Long = 0L
) {
    /**
     * True only when type is 4 or 5 and id is non-negative.
     */
    val actionable: Boolean get() = type in 4..5 && id >= 0
}
