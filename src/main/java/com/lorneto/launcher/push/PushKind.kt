/*
 * Lists the push categories with their preference key, channel label and whether the user may
 * switch them off. Channel and topic names are "yankyzz_" plus the key, and UPDATE routes to
 * downloads while every other kind routes to notifications.
 */
package com.lorneto.launcher.push

/** Named FCM topics map one-to-one to notifications channels. */
enum class PushKind(
    val key: String,
    val label: String,
    val optional: Boolean = false,
) {
    UPDATE("update", "Обновления кеша и клиента"),
    MAINTENANCE("maintenance", "Технические работы"),
    NEWS("news", "Новости", optional = true),
    EVENT("event", "События", optional = true),
    PASS("pass", "Black Pass", optional = true),
    SYSTEM("system", "Системные сообщения");

    val channel: String get() = "yankyzz_$key"
    val route: String get() = if (this == UPDATE) "downloads" else "notifications"

    companion object {
        /**
         * Returns null for a null or unknown key.
         */
        fun from(value: String?): PushKind? = entries.firstOrNull { it.key == value }
    }
}
