/*
 * Turns the JSON packets of the client's inventory screen into immutable InventoryGuiState values,
 * and builds the packets the screen sends back. receive folds each incoming packet into a copy of
 * the current state and increments its revision; it returns null when the screen should close.
 * action and button build outgoing packets, and acknowledges matches a reply to the single pending
 * action. States in snapshot mode only clear the pending action on a reply and wait for fresh
 * data, while other states apply an accepted action to their own lists. catalog parses the item
 * definitions that preview reads model data from.
 */
package com.lorneto.launcher.core.game

import org.json.JSONArray
import org.json.JSONObject

internal object ClientInventoryProtocol {
    const val SCREEN = 33
    const val CATALOG_URL = "https://cdn.gamelauncher.example/client/inventory-items.json"

    /**
     * A linked map keeps its insertion order. button accepts these keys plus type 16.
     */
    val buttons = linkedMapOf(
        15 to "Инвентарь",
        11 to "Статистика",
        12 to "Магазин",
        13 to "Меню",
        14 to "Пропуск",
        35 to "Награды",
    )

    /**
     * Returns null when "c" is 1, when the type is 16 or 34, or when a packet that is not an
     * opening packet ("o" = 1) arrives with no current state. Every other path returns a copy of
     * current, or current itself when the packet is ignored.
     */
    fun receive(current: InventoryGuiState?, json: JSONObject, fallbackNickname: String = ""): InventoryGuiState? {
        if (json.optInt("c") == 1) return null
        if (json.optInt("o") == 1) {
            // A missing "sl" gives 24 slots, and the value is clamped to 1..256, so 500 becomes
            // 256 and 0 becomes 1.
            val slotCount = json.optInt("sl", 24).coerceIn(1, 256)
            // If either array holds nested row arrays, the packet is in snapshot format. Equipment
            // then has 10 slots instead of 16, and snapshot mode stays on for every later state
            // once it has been seen.
            val serverSnapshot = json.optJSONArray("it").nested() || json.optJSONArray("ai").nested()
            val equipmentSlots = if (serverSnapshot) 10 else 16
            // revision continues from the previous state rather than restarting, so it keeps
            // growing when the screen is reopened.
            return InventoryGuiState(
                nickname = json.optString("n", fallbackNickname).take(24),
                level = json.number("lv", 0..10_000),
                playerId = json.number("id", 0..1503),
                skinId = json.number("ps", 0..65_535),
                money = json.nonNegative("m") ?: 0,
                weight = json.number("w", 0..Int.MAX_VALUE) ?: 0,
                maxWeight = json.number("mw", 0..Int.MAX_VALUE) ?: 0,
                slots = slotCount,
                inventory = json.optJSONArray("it").entries(false, slotCount),
                equipment = json.optJSONArray("ai").entries(true, equipmentSlots),
                revision = (current?.revision ?: 0) + 1,
                equipmentSlots = equipmentSlots,
                knownValues = json.knownValues(),
                serverSnapshots = serverSnapshot || current?.serverSnapshots == true,
            )
        }
        if (current == null) return null
        // A missing "t" reads as -1 and falls through to the general handling.
        return when (json.optInt("t", -1)) {
            16, 34 -> null
            else -> {
                // In snapshot mode a matching reply leaves both lists untouched. It clears pending
                // and sets needsSnapshot, which blocks action until a new state arrives. On
                // failure the message is taken from "tx", then "m", then fixed text.
                if (current.serverSnapshots && acknowledges(current, json)) {
                    return current.copy(
                        pending = null,
                        revision = current.revision + 1,
                        message = if (json.optInt("s") == 1) {
                            null
                        } else {
                            json.optString("tx", json.optString("m", "Сервер отклонил действие.")).take(500)
                        },
                        needsSnapshot = true,
                    )
                }
                val compactValues = listOf("n", "lv", "id", "ps", "m", "w", "mw")
                // A compact profile update carries none of "s", "it" or "ai" but at least one
                // profile key. An absent or out-of-range value keeps the current one, and a blank
                // nickname keeps the old nickname.
                if (!json.has("s") && !json.has("it") && !json.has("ai") && compactValues.any(json::has)) {
                    val nickname = json.optString("n", current.nickname).take(24).ifBlank { current.nickname }
                    return current.copy(
                        nickname = nickname,
                        level = json.number("lv", 0..10_000) ?: current.level,
                        playerId = json.number("id", 0..1503) ?: current.playerId,
                        skinId = json.number("ps", 0..65_535) ?: current.skinId,
                        money = json.nonNegative("m") ?: current.money,
                        weight = json.number("w", 0..Int.MAX_VALUE) ?: current.weight,
                        maxWeight = json.number("mw", 0..Int.MAX_VALUE) ?: current.maxWeight,
                        revision = current.revision + 1,
                        knownValues = current.knownValues + json.knownValues(),
                    )
                }
                // A reply without item arrays is either a type 31 message or the answer to the
                // pending action.
                if (!json.has("it") && !json.has("ai")) {
                    if (json.optInt("t", -1) == 31) {
                        return current.copy(
                            revision = current.revision + 1,
                            message = json.optString("tx").take(500),
                        )
                    }
                    val pending = current.pending ?: return current
                    // A packet whose type differs from the pending action, or that has no "s",
                    // returns current itself, so revision does not change.
                    if (json.optInt("t", -1) != pending.type || !json.has("s")) return current
                    // When "ga" is present it must equal the pending entry's id. An out-of-range
                    // "ga" parses to null, and null only matches a pending action with no entry.
                    if (json.has("ga") && json.number("ga", 0..Int.MAX_VALUE) != pending.entry?.id) return current
                    // Any "s" other than 1 is a rejection. Pending is cleared and the lists stay
                    // as they were.
                    if (json.optInt("s") != 1) {
                        return current.copy(
                            pending = null,
                            revision = current.revision + 1,
                            message = json.optString("tx", "Сервер отклонил действие.").take(500),
                        )
                    }
                    val result = pending.entry
                    var inventory = current.inventory
                    var equipment = current.equipment
                    // Keeps the current skinId unless the reply carries a valid "ps".
                    val weapon = json.number("ps", 0..65_535) ?: current.skinId
                    if (result != null) {
                        when (json.optInt("t", -1)) {
                            // Unequip: the entry leaves equipment and goes into the inventory at
                            // the pending destination, replacing any entry already there. For
                            // example, an item equipped at 3 with destination 7 appears in the
                            // inventory at 7 with equipped false.
                            4, 32 -> {
                                val sourcePosition = pending.destination
                                if (sourcePosition != null) {
                                    equipment = equipment.filterNot { it.position == result.position }
                                    inventory = inventory
                                        .filterNot { it.position == sourcePosition } +
                                        result.copy(position = sourcePosition, equipped = false)
                                }
                            }
                            19, 18 -> {
                                // Only type 19 carries the target equipment slot.
                                val requestedSlot = if (json.optInt("t", -1) == 19) json.optInt("i", -1) else -1
                                // An out-of-range slot leaves the inventory untouched, clears
                                // pending and sets the error.
                                if (requestedSlot != -1 && requestedSlot !in 0 until current.equipmentSlots) {
                                    return current.copy(
                                        pending = null,
                                        revision = current.revision + 1,
                                        message = "Сервер прислал неизвестный слот. Откройте инвентарь заново.",
                                    )
                                }
                                // The entry moves from the inventory into the requested equipment
                                // slot and replaces whatever occupied that slot.
                                if (requestedSlot in 0 until current.equipmentSlots) {
                                    inventory = inventory.filterNot { it.position == result.position }
                                    equipment = equipment.filterNot { it.position == requestedSlot } +
                                        result.copy(position = requestedSlot, equipped = true)
                                    // For id 134 equipped into slot 6, the entry's count becomes
                                    // skinId instead of "ps". The rest of the update matches the
                                    // general accepted path below.
                                    if (result.id == 134 && requestedSlot == 6 && result.count in 0..65_535) {
                                        val weaponId = result.count
                                        return current.copy(
                                            skinId = weaponId,
                                            weight = json.number("w", 0..Int.MAX_VALUE) ?: current.weight,
                                            maxWeight = json.number("nw", 0..Int.MAX_VALUE) ?: current.maxWeight,
                                            inventory = inventory,
                                            equipment = equipment,
                                            pending = null,
                                            revision = current.revision + 1,
                                            message = null,
                                            knownValues = current.knownValues +
                                                json.knownValues() +
                                                if (json.number("nw", 0..Int.MAX_VALUE) != null) setOf("mw") else emptySet(),
                                        )
                                    }
                                } else {
                                    // With no target slot, one unit is used up. A stack of 3
                                    // becomes 2, a stack of 1 reaches 0 and mapNotNull drops it.
                                    // Ids 642..646 always drop the whole stack.
                                    val burning = result.id in 642..646
                                    val remaining = if (burning) 0 else result.count - 1
                                    inventory = inventory.mapNotNull {
                                        if (it.position != result.position) it else result.copy(count = remaining)
                                            .takeIf { remaining > 0 }
                                    }
                                }
                            }
                            // Moves the inventory entry to the destination. Other entries are not
                            // checked for a clash at that position.
                            23 -> {
                                val destination = pending.destination
                                if (destination != null) {
                                    inventory = inventory.map {
                                        if (it.position == result.position) it.copy(position = destination) else it
                                    }
                                }
                            }
                        }
                    }
                    // Accepted-action update. Weight comes from "w" and maxWeight from "nw", and
                    // "mw" is marked known when "nw" is valid.
                    return current.copy(
                        skinId = weapon,
                        weight = json.number("w", 0..Int.MAX_VALUE) ?: current.weight,
                        maxWeight = json.number("nw", 0..Int.MAX_VALUE) ?: current.maxWeight,
                        inventory = inventory,
                        equipment = equipment,
                        pending = null,
                        revision = current.revision + 1,
                        message = null,
                        knownValues = current.knownValues +
                            json.knownValues() +
                            if (json.number("nw", 0..Int.MAX_VALUE) != null) setOf("mw") else emptySet(),
                    )
                }
                // A present "it" replaces the whole inventory, and it is parsed against the slot
                // count the state already has.
                val inventory = if (json.has("it")) json.optJSONArray("it").entries(false, current.slots) else current.inventory
                val equipment = if (json.has("ai")) {
                    val snapshot = json.optJSONArray("ai").entries(true, current.equipmentSlots)
                    // In snapshot mode a type 33 "ai" list is merged by position. With current
                    // positions 0 and 2 and a snapshot holding 2 and 5, the result is the old 0
                    // plus the new 2 and 5.
                    if (current.serverSnapshots && json.optInt("t", -1) == 33) {
                        // Merge the partial equipment snapshot into the known equipment.
                        current.equipment.filterNot { old -> snapshot.any { it.position == old.position } } + snapshot
                    } else {
                        snapshot
                    }
                } else {
                    current.equipment
                }
                // Outside snapshot mode a list update drops any pending action. In snapshot mode
                // the pending action is kept so a later reply can still acknowledge it.
                return current.copy(
                    nickname = json.optString("n", current.nickname).take(24).ifBlank { current.nickname },
                    level = json.number("lv", 0..10_000) ?: current.level,
                    playerId = json.number("id", 0..1503) ?: current.playerId,
                    skinId = json.number("ps", 0..65_535) ?: current.skinId,
                    money = json.nonNegative("m") ?: current.money,
                    weight = json.number("w", 0..Int.MAX_VALUE) ?: current.weight,
                    maxWeight = json.number("mw", 0..Int.MAX_VALUE) ?: current.maxWeight,
                    inventory = inventory,
                    equipment = equipment,
                    pending = current.pending.takeIf { current.serverSnapshots },
                    revision = current.revision + 1,
                    knownValues = current.knownValues + json.knownValues(),
                )
            }
        }
    }

    /**
     * Throws IllegalArgumentException for any type outside buttons other than 16.
     */
    fun button(type: Int): JSONObject {
        require(type in buttons || type == 16)
        return JSONObject().put("t", type)
    }

    /**
     * Builds the request for one action. It throws while another action is pending or a snapshot
     * is awaited, and when the entry is not in the list that matches its equipped flag.
     */
    fun action(state: InventoryGuiState, action: InventoryAction): JSONObject {
        require(state.pending == null && !state.needsSnapshot)
        val item = requireNotNull(action.entry)
        require(item in if (item.equipped) state.equipment else state.inventory)
        // In snapshot mode, id 134 in equipment slot 6 cannot be unequipped with type 4.
        if (state.serverSnapshots && action.type == 4) {
            require(item.id != 134 || item.position != 6)
        }
        // In snapshot mode, type 32 is only allowed for id 58 equipped at position 0. Its packet
        // carries only the type and the free destination slot, with no "ga".
        if (state.serverSnapshots && action.type == 32) {
            require(item.equipped && item.id == 58 && item.position == 0)
            val destination = requireNotNull(action.destination)
            require(destination in 0 until state.slots && state.inventory.none { it.position == destination })
            return JSONObject().put("t", 32).put("s", destination)
        }
        val packet = JSONObject().put("t", action.type).put("ga", item.id)
        when (action.type) {
            4, 23, 32 -> {
                // Types 4 and 32 need an equipped entry and type 23 needs an inventory entry. The
                // destination must be an empty inventory slot below slots.
                require(item.equipped == (action.type != 23))
                val destination = requireNotNull(action.destination)
                require(destination in 0 until state.slots && state.inventory.none { it.position == destination })
                // "os" is the entry's current position and "s" is the target inventory slot.
                packet.put("os", item.position).put("s", destination)
            }
            18, 19 -> {
                // Both types send the inventory position of the entry being used or equipped.
                require(!item.equipped)
                packet.put("s", item.position)
            }
            else -> error("Неподдерживаемое действие инвентаря")
        }
        return packet
    }

    /**
     * True only with a pending action that has an entry, a matching "t", and "s" equal to 0 or 1.
     * "ga" may be absent, but when present it must be a positive value equal to the entry id.
     */
    fun acknowledges(state: InventoryGuiState, json: JSONObject): Boolean {
        val pending = state.pending ?: return false
        val checkedEntry = pending.entry ?: return false
        if (json.number("t", 0..Int.MAX_VALUE) != pending.type) return false
        if (json.number("s", 0..1) == null) return false
        return !json.has("ga") || json.number("ga", 1..Int.MAX_VALUE) == checkedEntry.id
    }

    /**
     * Only types 15, 12 and 11 have chat commands. Any other type, including the other buttons,
     * throws IllegalStateException.
     */
    fun navigationCommand(type: Int): String = when (type) {
        15 -> "/inv"
        12 -> "/donate"
        11 -> "/mm"
        else -> error("Неподдерживаемый раздел инвентаря")
    }

    /**
     * Matches dialog 8 with style 2 whose first item, after color codes are stripped and the text
     * is trimmed, is exactly the statistics line.
     */
    fun isStatisticsMenu(dialogId: Int, content: NativeDialogContent): Boolean {
        if (dialogId != 8 || content.style != 2) return false
        return content.items.firstOrNull()?.let { NativeDialogContent.stripColors(it) }?.trim() == "1. Статистика"
    }

    /**
     * Id 134 uses its count as the model with render type 2. Other ids need a definition with a
     * modelId, otherwise the result is null. The preview is also null when
     * ClientModelPreview::valid rejects it.
     */
    fun preview(entry: InventoryEntry, definition: InventoryDefinition?): GamePreview? {
        val model = if (entry.id == 134) {
            entry.count
        } else {
            definition?.modelId ?: return null
        }
        val preview = GamePreview(
            type = if (entry.id == 134) 2 else definition?.renderType ?: 0,
            model = model,
        )
        return preview.takeIf(ClientModelPreview::valid)
    }

    /**
     * Accepts either a bare array or an object holding "array" or "items". getJSONArray throws
     * when an object has neither, and more than 12,000 elements throw as well.
     */
    fun catalog(text: String): Map<Int, InventoryDefinition> {
        // A leading byte order mark would otherwise break the check for '['.
        val trimmed = text.removePrefix("\uFEFF")
        val source = if (trimmed.trimStart().startsWith('[')) {
            JSONArray(trimmed)
        } else {
            JSONObject(trimmed).let { it.optJSONArray("array") ?: it.getJSONArray("items") }
        }
        require(source.length() <= 12_000)
        val result = LinkedHashMap<Int, InventoryDefinition>()
        repeat(source.length()) { index ->
            val item = source.optJSONObject(index) ?: return@repeat
            val id = item.number("id", 0..Int.MAX_VALUE) ?: return@repeat
            // When an id repeats, the first definition wins.
            if (id !in result) {
                // renderType outside 0, 2 and 7 becomes 0, and image falls back from "imageUrl" to
                // "imageName".
                result[id] = InventoryDefinition(
                    id = id,
                    name = item.optString("name", "Предмет #$id").take(120),
                    description = item.optString("desc").take(1_000),
                    modelId = item.number("modelid", 0..65_535),
                    image = item.optString("imageUrl", item.optString("imageName")).take(2048),
                    renderType = item.optInt("renderType", 0).takeIf { it in setOf(0, 2, 7) } ?: 0,
                )
            }
        }
        return result
    }

    /**
     * Parses entries with four values each: id, count, position and a fourth number clamped to at
     * least 0. A null array or one longer than 4096 gives an empty list.
     */
    private fun JSONArray?.entries(equipped: Boolean, slots: Int): List<InventoryEntry> {
        val result = mutableListOf<InventoryEntry>()
        if (this == null || length() > 4096) return result
        val seen = mutableSetOf<Int>()
        // Nested form reads at most 256 rows and skips rows that are not exactly four long. Flat
        // form drops a trailing remainder, so 10 values give two entries.
        val rows = if (nested()) {
            (0 until length().coerceAtMost(256)).mapNotNull { optJSONArray(it)?.takeIf { row -> row.length() == 4 } }
        } else {
            // Flat arrays hold four values per entry.
            (0 until length() / 4 * 4 step 4).map { start ->
                JSONArray().apply { repeat(4) { put(this@entries.opt(start + it)) } }
            }
        }
        for (row in rows) {
            // Skips rows whose id is not a positive integer.
            val id = row.opt(0).toString().toIntOrNull()?.takeIf { it > 0 } ?: continue
            val rawCount = row.opt(1)
            // For ids 59, 81, 82 and 83 a string count is stored as text of up to 32 characters
            // with count 1. Otherwise the count must be positive, and id 134 also accepts 0.
            val textValue = (rawCount as? String)?.takeIf { id in setOf(59, 81, 82, 83) }?.take(32).orEmpty()
            val count = if (rawCount is String && id in setOf(59, 81, 82, 83)) 1 else {
                rawCount.toString().toIntOrNull()?.takeIf { it > 0 || (id == 134 && it == 0) } ?: continue
            }
            // A position outside 0 until slots skips the row. When a position repeats, only the
            // first entry is kept.
            val position = row.opt(2).toString().toIntOrNull()?.takeIf { it in 0 until slots } ?: continue
            if (position !in seen) {
                seen += position
                result += InventoryEntry(
                    id,
                    count,
                    position,
                    equipped,
                    row.optInt(3).coerceAtLeast(0),
                    textValue,
                )
            }
        }
        return result
    }

    /**
     * Checks only the first 4096 elements for an inner array.
     */
    private fun JSONArray?.nested(): Boolean =
        this != null && (0 until length().coerceAtMost(4096)).any { opt(it) is JSONArray }

    /**
     * Parses through toString, so "12" and 12 both give 12, while 12.5 or an out-of-range value
     * gives null.
     */
    private fun JSONObject.number(name: String, range: IntRange): Int? =
        opt(name)?.toString()?.toIntOrNull()?.takeIf { it in range }

    /**
     * Uses Long, so money beyond the Int range is accepted. Negative values give null.
     */
    private fun JSONObject.nonNegative(name: String): Long? =
        opt(name)?.toString()?.toLongOrNull()?.takeIf { it >= 0 }

    /**
     * Records which of "m", "w" and "mw" this packet set validly, in that order.
     */
    private fun JSONObject.knownValues(): Set<String> = linkedSetOf<String>().apply {
        for (name in listOf("m", "w", "mw")) {
            if (if (name == "m") nonNegative(name) != null else number(name, 0..Int.MAX_VALUE) != null) add(name)
        }
    }
}
