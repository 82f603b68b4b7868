/*
 * Keeps a storage screen as an immutable StorageGuiState that changes in response to JSON
 * messages. receive rebuilds the state from a checked snapshot, drops it when a close message
 * arrives, and settles a pending move when its acknowledgement comes back. prepare checks a
 * requested move against the latest snapshot and returns the new state together with the packet to
 * send. prepare refuses to run while a move is pending or a snapshot is awaited. refreshing and
 * timedOut put the state into waiting for a snapshot, and entries and number parse item tuples,
 * rejecting the whole list if any field is bad.
 */
package com.lorneto.launcher.core.game

import org.json.JSONArray
import com.lorneto.launcher.core.game.ClientDonorGuiProtocol.int
import org.json.JSONObject

/** Storage (trunk) GUI protocol: snapshots, move requests and server acknowledgements. */
object ClientStorageProtocol {
    /**
     * Stored in pending to mark a refresh rather than a move; it cannot equal any move type (0, 1,
     * 2 or 9), and timedOut uses it to pick its message.
     */
    const val REFRESH = -500
    const val SNAPSHOT_COMMAND = "/trunk"

    fun receive(current: StorageGuiState?, json: JSONObject): StorageGuiState? {
        // These responses clear the storage state.
        if (json.int("c") == 1 ||
            json.int("o") == 0
        ) return null
        if (json.int("o") == 1) {
            // Only snapshots with tb == 0 replace the current state.
            if (json.int("tb") != 0) return current
            // A missing slot count or one outside 1..256 discards the snapshot and keeps the
            // current state.
            val slots = json.int("sl")
                ?.takeIf { it in 1..256 } ?: return current
            val trunkSlots = json.int("sb")
                ?.takeIf { it in 1..256 } ?: return current
            val inventory = entries(json.optJSONArray("it"), slots) ?: return current
            val trunk = entries(json.optJSONArray("ic"), trunkSlots) ?: return current
            // Equipment is always parsed against ten slots.
            val equipment = entries(json.optJSONArray("ai"), 10)
                ?: return current
            return StorageGuiState(
                revision = (current?.revision ?: 0) + 1,
                message = if (current?.needsSnapshot == true) current.message else null,
                slots = slots,
                trunkSlots = trunkSlots,
                inventory = inventory,
                equipment = equipment,
                trunk = trunk,
                maxWeight = json.int("mw")?.takeIf { it >= 0 },
                trunkMaxWeight = json.int("cw")?.takeIf { it >= 0 }
            )
        }
        // Any non-snapshot message without a state is ignored.
        val state = current ?: return null
        val action = state.action ?: return state
        // The acknowledgement's t must equal the pending move type; during a refresh action is
        // null, so acknowledgements stop at the previous check.
        if (json.int("t") != state.pending) return state
        val acknowledged = json.int("s")
        if (acknowledged !in 0..1) return state
        // Accepted only if the source slot still holds exactly the moved entry and any ga matches
        // its id.
        val source = items(state, action.area).firstOrNull { it.position == action.position }
            ?: return state
        if (source != action.entry) return state
        if (json.has("ga") &&
            json.int("ga") != source.id) return state
        return state.copy(
            pending = null,
            needsSnapshot = true,
            refreshRequested = false,
            action = null,
            revision = state.revision + 1,
            message = if (acknowledged == 0) "Сервер отклонил перемещение." else null
        )
    }

    fun items(state: StorageGuiState, area: StorageArea): List<StorageEntry> = when (area) {
        StorageArea.INVENTORY -> state.inventory
        StorageArea.EQUIPMENT -> state.equipment
        StorageArea.TRUNK -> state.trunk
    }

    fun destinationArea(area: StorageArea): StorageArea =
        if (area == StorageArea.INVENTORY) StorageArea.TRUNK else StorageArea.INVENTORY

    /**
     * For example, with trunkSlots 4 and trunk positions {0, 1, 3}, this returns 2; it returns
     * null when every slot is used.
     */
    fun firstFree(state: StorageGuiState, source: StorageArea): Int? {
        val target = destinationArea(source)
        val capacity = if (target == StorageArea.TRUNK) state.trunkSlots else state.slots
        val used = items(state, target).mapTo(HashSet()) { it.position }
        return (0 until capacity).firstOrNull { it !in used }
    }

    fun prepare(state: StorageGuiState, action: StorageAction): Pair<StorageGuiState, JSONObject> {
        require(state.pending == null && !state.needsSnapshot)
        val entry = action.entry
        require(items(state, action.area).contains(entry)) { "Item not present in server snapshot" }
        require(action.quantity in 1..entry.quantity)
        // Id 134 is only moved when its value is positive.
        if (entry.id == 134) require(entry.value > 0)
        val target = destinationArea(action.area)
        val capacity = if (target == StorageArea.TRUNK) state.trunkSlots else state.slots
        require(action.destination in 0 until capacity &&
            items(state, target).none { it.position == action.destination })
        // Equipment item 134 in position 6 is never movable.
        if (action.area == StorageArea.EQUIPMENT &&
            entry.id == 134 &&
            entry.position == 6
        ) require(false)
        val type = when (action.area) {
            StorageArea.INVENTORY -> 0
            // Equipment item 58 uses type 9, must sit at position 0 and sends its destination
            // under s instead of ns.
            StorageArea.EQUIPMENT -> if (entry.id == 58) 9 else 2
            StorageArea.TRUNK -> 1
        }
        if (type == 9) require(entry.position == 0)
        val packet = JSONObject()
            .put("t", type)
            .put("ga", entry.id)
            .put("os", entry.position)
            .put(if (type == 9) "s" else "ns", action.destination)
            .put("v", action.quantity)
        return state.copy(
            pending = type,
            needsSnapshot = false,
            action = action,
            revision = state.revision + 1
        ) to packet
    }

    fun refreshing(state: StorageGuiState): StorageGuiState = state.copy(
        pending = REFRESH,
        needsSnapshot = true,
        refreshRequested = true,
        action = null,
        revision = state.revision + 1
    )

    /**
     * The message depends on whether a refresh or a move was waiting.
     */
    fun timedOut(state: StorageGuiState): StorageGuiState = state.copy(
        pending = null,
        needsSnapshot = true,
        refreshRequested = false,
        action = null,
        message = if (state.pending == REFRESH)
            "Нет полного ответа. Подойдите к багажнику и нажмите «Обновить»."
        else
            "Проверяем результат перемещения по данным сервера…"
    )

    fun closed(): JSONObject = JSONObject().put("t", 8)

    private fun entries(raw: JSONArray?, capacity: Int): List<StorageEntry>? {
        // Accepts either a flat array of 4·n values or an array of four-element arrays; eight flat
        // values give two entries.
        if (raw == null || raw.length() > capacity * 4) return null
        val nested = raw.length() > 0 && raw.opt(0) is JSONArray
        if (!nested && raw.length() % 4 != 0) return null
        val count = if (nested) raw.length() else raw.length() / 4
        if (count > capacity) return null
        val positions = HashSet<Int>()
        // Any invalid tuple returns null from the whole function, not just the lambda.
        return List(count) { index ->
            val tuple = if (nested) {
                raw.optJSONArray(index)?.takeIf { it.length() == 4 } ?: return null
            } else JSONArray().apply {
                repeat(4) { put(raw.opt(index * 4 + it)) }
            }
            val id = number(tuple.opt(0))?.takeIf { it > 0 } ?: return null
            // Positions must be distinct and within capacity; a duplicate rejects the list.
            val position = number(tuple.opt(2))
                ?.takeIf { it in 0 until capacity && positions.add(it) } ?: return null
            val value = number(tuple.opt(3))?.takeIf { it >= 0 } ?: return null
            // Field 1 is a text name only for ids 59, 81, 82 and 83 when it is a string; such
            // entries get quantity 1.
            val text = (tuple.opt(1) as? String)
                ?.takeIf { id in setOf(59, 81, 82, 83) }
            if (text == null) {
                StorageEntry(
                    id,
                    number(tuple.opt(1))?.takeIf { it > 0 || id == 134 && it == 0 } ?: return null,
                    position,
                    "",
                    value
                )
            } else {
                // Names must be 1 to 31 characters with no control characters.
                if (text.length !in 1 until 32) return null
                if (text.any { it.code < 32 }) return null
                StorageEntry(id, 1, position, text, value)
            }
        }
    }

    /**
     * Only whole numbers pass: 3.0 gives 3 and 3.5 gives null, while strings must parse as
     * integers.
     */
    private fun number(value: Any?) = when (value) {
        is Number -> value.toInt().takeIf { it.toDouble() == value.toDouble() }
        is String -> value.toIntOrNull()
        else -> null
    }
}
