/*
 * Folds incoming JSON messages into an immutable NotificationStack and builds replies for them.
 * receive checks the control keys first and otherwise appends a GameNotification with the next
 * sequence number. reply, pending, failed and remove then act on single notifications, so a send
 * can be marked pending and later failed or removed.
 */
package com.lorneto.launcher.core.game

import com.lorneto.launcher.core.game.ClientDonorGuiProtocol.int
import org.json.JSONObject

object ClientNotificationProtocol {

    fun receive(
        state: NotificationStack,
        json: JSONObject,
        now: Long
    ): NotificationStack {
        // Keyboard codes 1 and 9 hide or show the stack, and 99 clears it. Any other value falls
        // through to the later checks.
        when (json.int("keyboard")) {
            1 -> return state.copy(hidden = true)
            9 -> return state.copy(hidden = false)
            99 -> return state.copy(items = emptyList())
        }
        // A missing b gives null, which matches no item.
        if (json.int("not") == 1) {
            val id = json.int("b")
            return state.copy(items = state.items.filterNot { it.subId == id })
        }
        if (json.int("c") == 1) {
            return state.copy(items = emptyList())
        }
        // A missing or out-of-range type, or a message that is blank after cleaning to 500
        // characters, returns the state unchanged.
        val type = json.int("t") ?: return state
        if (type !in 0..5) {
            return state
        }
        val message = (json.opt("i") as? String)
            ?.let { ClientDonorGuiProtocol.clean(it, 500) }
            ?.takeIf { it.isNotBlank() }
            ?: return state
        val id = json.int("s") ?: -1
        val sub = json.int("b") ?: -1
        // The duration defaults to 5 s and is capped at 300. Zero means no expiry, e.g. d=12 at
        // now=1000 expires at 13000.
        val duration = (json.int("d") ?: 5).coerceIn(0, 60 * 5)
        val sequence = state.sequence + 1L
        // A blank label falls back to the default text, which also replaces any ">>".
        val button = ClientDonorGuiProtocol.clean(
            json.opt("k") as? String ?: "",
            60
        ).ifBlank { "Принять" }.replace(">>", "Принять")
        val notification = GameNotification(
            sequence, id, sub, type, message, button,
            if (duration > 0) now + duration * 1000L else null,
            durationMillis = duration * 1000L
        )
        // A non-negative id replaces an older item with the same id and subId. Only the newest
        // eight items are kept.
        val items = state.items
            .filterNot { old -> id >= 0 && old.id == id && old.subId == sub }
            .plus(notification)
            .takeLast(8)
        return state.copy(items = items, hidden = false, sequence = sequence)
    }

    fun reply(notification: GameNotification, action: Int): JSONObject {
        // A pending notification cannot be answered again. Action 0 needs an actionable
        // notification.
        require(action in 0..2 && !notification.pending)
        require(action != 0 || notification.actionable)
        return JSONObject()
            .put("c", 13)
            .put("t", action)
            .put("s", notification.id)
            .put("b", notification.subId)
    }

    /**
     * Negative ids, and action 1 on id 101, close locally without sending a reply.
     */
    fun localOnlyClose(notification: GameNotification, action: Int): Boolean =
        notification.id < 0 || (notification.id == 101 && action == 1)

    fun remove(state: NotificationStack, key: Long): NotificationStack =
        state.copy(items = state.items.filterNot { it.key == key })

    fun pending(state: NotificationStack, key: Long): NotificationStack =
        state.copy(items = state.items.map {
            if (it.key == key) it.copy(pending = true, error = false) else it
        })

    fun failed(state: NotificationStack, key: Long): NotificationStack =
        state.copy(items = state.items.map {
            if (it.key == key) it.copy(pending = false, error = true) else it
        })
}
