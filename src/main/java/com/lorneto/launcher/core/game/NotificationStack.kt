/*
 * Holds a notification list, a hidden flag and a sequence number.
 */
package com.lorneto.launcher.core.game

data class NotificationStack(
    val items: List<GameNotification> = emptyList(),
    val hidden: Boolean = false,
    val sequence: Long = 0,
)
