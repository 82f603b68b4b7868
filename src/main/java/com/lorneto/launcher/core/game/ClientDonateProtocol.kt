/*
 * Turns the shop's downloaded JSON into item and car-colour lists, and tracks a purchase through
 * an immutable DonateGuiState. purchaseAvailability yields the ID set that catalog uses to mark
 * which items can be bought. receive folds each server packet into the state and bumps revision
 * whenever it applies a change. A purchase runs buy to build the request, then waiting to mark it
 * pending. It is then settled by a result packet in receive, by cancelledInput, or by timedOut,
 * which blocks further payment until the server answers. The private helpers pairs, promotionTimes
 * and sales decode packet rows through rows.
 */
package com.lorneto.launcher.core.game

import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

object ClientDonateProtocol {
    const val SCREEN = 22
    const val CATALOG_URL = "https://cdn.launcher.example/client/donate-items.json"
    const val COLORS_URL = "https://cdn.launcher.example/client/car-colors.json"
    /**
     * linkedMapOf keeps the written order when iterated. The keys are also the only accepted item
     * types for catalog, for receive's "k" and for buy, so types 8 and 10 are dropped.
     */
    val categories = linkedMapOf(
        1 to "Машины", 2 to "Скины", 3 to "Наборы", 4 to "VIP", 5 to "Услуги",
        6 to "Деньги", 7 to "Автомобили", 9 to "VIP · сроки", 11 to "Аксессуары",
    )
    /**
     * Makes two passes over "array". The first collects type -1 content rows by ID, and the second
     * builds shop items that reference them. A null purchasableIds marks every item as
     * purchasable.
     */
    fun catalog(text: String, purchasableIds: Set<Int>? = null): List<DonateItem> {
        // The leading byte order mark is removed so the parser sees the opening brace first.
        val raw = JSONObject(text.removePrefix("\uFEFF")).getJSONArray("array")
        // More than 4000 rows throws instead of returning a partial catalog.
        require(raw.length() <= 4000)
        fun contained(row: JSONObject) =
            row.optJSONArray("contains")?.let { array ->
            (0 until array.length().coerceAtMost(4000)).mapNotNull {
                // Each entry is stringified and then parsed, so 17 and "17" are both accepted, but
                // 17.0 becomes "17.0" and is dropped.
                array.opt(it)?.toString()?.toIntOrNull()?.takeIf { id -> id >= 0 }
            }.distinct()
        }.orEmpty()
        // A single bad entry returns an empty list from the whole function through the non-local
        // return. With maxAbs 360, [0, 90, 400] gives an empty list.
        fun vector(row: JSONObject, key: String, maxAbs: Float): List<Float> {
            val values = row.optJSONArray(key)?.takeIf { it.length() == 3 } ?: return emptyList<Float>()
            return (0..2).map { values.opt(it) as? Number ?: return emptyList<Float>() }
                .map { it.toFloat().takeIf { v -> v.isFinite() && abs(v) <= maxAbs } ?: return emptyList<Float>() }
        }
        // Only open type -1 rows with a non-blank header become content. The `id !in keys` check
        // keeps the first row for a duplicated ID.
        val contentById = buildMap {
            for (index in 0 until raw.length()) {
                val row = raw.optJSONObject(index) ?: continue
                val id = row.optInt("internalId", -1)
                val title = row.optString("header").take(200)
                // The default of -2 stops a row with no type from being taken as content.
                if (row.optInt("type", -2) == -1 && id >= 0 && title.isNotBlank() &&
                    row.optInt("closed") == 0 && id !in keys)
                    put(id, DonateContent(id, title, row.optString("imageId").take(120)))
            }
        }
        // The first accepted row claims its ID, and later rows with the same ID are skipped.
        val seen = LinkedHashSet<Int>()
        return buildList {
            for (index in 0 until raw.length()) {
                val row = raw.optJSONObject(index) ?: continue
                val id = row.optInt("internalId", -1)
                // The default of -1 is not a category, so content rows and rows with no type are
                // skipped here.
                val type = row.optInt("type", -1)
                val price = row.optInt("basePrice", -1)
                val title = row.optString("header").take(200)
                // seen.add runs before the title check, so a row with a blank title still claims
                // its ID and blocks later duplicates.
                if (id < 0 || type !in categories || price < 0 || row.optInt("closed") != 0 ||
                    !seen.add(id) || title.isBlank()) continue
                // Colour IDs must be in 0..255 and are read from at most 256 entries.
                val colors = row.optJSONArray("colors")?.let { array ->
                    (0 until array.length().coerceAtMost(256)).mapNotNull {
                        array.opt(it)?.toString()?.toIntOrNull()?.takeIf { color -> color in 0..255 }
                    }.distinct()
                }.orEmpty()
                // Unlike contained(row), this uses optInt and keeps only IDs that match a content
                // row. IDs that point at ordinary items are dropped.
                val ownedContent = row.optJSONArray("contains")
                    ?.let { items ->
                        (0 until items.length().coerceAtMost(4000)).mapNotNull { contentById[items.optInt(it, -1)] }
                    }.orEmpty()
                // The arguments are positional and must follow DonateItem's constructor order.
                // count is -1 when absent, and modelId falls back to gameId if missing, keeping
                // only 0..65535.
                add(DonateItem(
                    id, type, title, row.optString("desc").take(2000), price,
                    row.optInt("count", -1), colors, row.optString("imageId").take(120),
                    (row.opt("modelId") ?: row.opt("gameId"))?.toString()?.toIntOrNull()?.takeIf { it in 0..65535 },
                    row.optString("imageUrl").take(2048), contained(row),
                    row.optString("subheader").take(120),
                    row.optJSONArray("values")?.let { values ->
                        (0 until values.length().coerceAtMost(4000)).mapNotNull {
                            // values keeps order and duplicates, unlike contains. The specs below
                            // need exactly four integers in 0..100000 or become empty, and isNew
                            // counts only for 1 or 2.
                            values.opt(it)?.toString()?.toIntOrNull()?.takeIf { value -> value >= 0 }
                        }
                    }.orEmpty(),
                    row.optJSONArray("specs")?.takeIf { it.length() == 4 }?.let { values ->
                        (0..3).mapNotNull {
                            (values.opt(it) as? Number)?.toInt()?.takeIf { value -> value in 0..100_000 }
                        }.takeIf { it.size == 4 }
                    }.orEmpty(), row.optInt("isNew", 0) in 1..2,
                    ownedContent,
                    purchasableIds?.contains(id) ?: true,
                    (row.opt("money") as? Number)?.toString()?.toIntOrNull()?.takeIf { it > 0 },
                    (row.opt("modelZoom") as? Number)?.toFloat()?.takeIf { it.isFinite() && it in 0.5f..1.5f },
                    row.optInt("upTag", 0).takeIf { it in 1..2 } ?: 0,
                    vector(row, "rot", 360f), vector(row, "shift", 10f),
                ))
            }
        }
    }
    /**
     * Strict parsing: a wrong schema, more than 4000 entries, a non-number or a negative ID
     * throws. 5.0 stringifies to "5.0" and fails with "Invalid SKU". Duplicates collapse, and the
     * first-seen order is kept.
     */
    fun purchaseAvailability(text: String): Set<Int> {
        val root = JSONObject(text)
        // Both the schema number and the exact client string must match, or this throws.
        require(root.getInt("schemaVersion") == 1 && root.getString("client") == "16.21")
        val rows = root.getJSONArray("purchasableIds")
        require(rows.length() <= 4000)
        return (0 until rows.length()).mapTo(LinkedHashSet()) {
            require(rows.get(it) is Number)
            rows.get(it).toString().toIntOrNull()?.takeIf { id -> id >= 0 } ?: error("Invalid SKU")
        }
    }

    /**
     * c == 1 closes the shop by returning null. o == 1 rebuilds the state from a snapshot. Any
     * other packet is dispatched on "t" against the current state and is ignored when there is
     * none.
     */
    fun receive(current: DonateGuiState?, json: JSONObject): DonateGuiState? {
        val code = json.optInt("c")
        if (code == 1) return null
        // Pending, request and restore flags carry over so that an in-flight purchase survives the
        // reopen. "s" is read twice: the row [7, 3600, 15] gives group 7 a 15 percent sale and
        // 3600 promotion seconds.
        if (json.optInt("o") == 1) {
            return DonateGuiState(
                json.optInt("r").coerceAtLeast(0), json.optInt("d").coerceAtLeast(0),
                sales(json.optJSONArray("s")), pairs(json.optJSONArray("b")),
                pending = current?.pending == true,
                message = if (current?.pending == true)
                    "Ожидаем подтверждение предыдущей покупки." else null,
                revision = (current?.revision ?: 0) + 1,
                category = json.optInt("k", -1).takeIf { it in categories },
                requestId = current?.requestId,
                outcomeUnknown = current?.outcomeUnknown == true,
                restoredRequest = current?.restoredRequest == true,
                giftSeconds = (json.opt("p") as? Number)?.toInt()?.takeIf { it in 0..31_536_000 },
                promotionSeconds = promotionTimes(json.optJSONArray("s"), 1),
                depositNickname = json.optString("nm").take(24), depositEmail = json.optString("em").take(254),
                depositServer = (json.opt("sv") as? Number)?.toString()?.toIntOrNull()?.takeIf { it in 0..9999 },
            )
        }
        val state = current ?: return null
        val version = state.revision + 1
        return when (json.optInt("t", -1)) {
            // A purchase result. Each guard returns the state unchanged, without bumping revision,
            // when the result cannot be matched.
            0, 9 -> {
                // A restored request with no ID cannot be matched, so the result is ignored.
                if (state.restoredRequest && state.requestId == null) return state
                // The result is already recorded and nothing is pending, so a repeated result is
                // dropped.
                if (!state.pending && state.lastReceiptId != null) return state
                // With a tracked request, only t 0 with y 0 or 1 and a matching reported ID is
                // accepted. Without a reported ID, it needs a non-restored request, and success
                // also needs request 102 or 124.
                if (state.requestId != null) {
                    // Takes the first non-negative number among "g", "p" and "id". String values
                    // are ignored.
                    val reported = listOf("g", "p", "id").firstNotNullOfOrNull { key ->
                        json.opt(key)?.let { (it as? Number)?.toInt()?.takeIf { id -> id >= 0 } }
                    }
                    if (json.optInt("t") != 0 || json.optInt("y", -1) !in 0..1 ||
                        (reported != null && reported != state.requestId) ||
                        (reported == null && (state.restoredRequest ||
                            (json.optInt("y") == 1 && state.requestId !in setOf(102, 124))))
                    ) return state
                }
                // t 9 always counts as a failure.
                val ok = json.optInt("t") == 0 && json.optInt("y") == 1
                // Joins "m" and "n", capped at 2000 characters. It falls back to a default text
                // when both are blank.
                val text = listOf(json.optString("m"), json.optString("n")).filter { it.isNotBlank() }
                    .joinToString("\n").take(2_000)
                    .ifBlank { if (ok) "Покупка подтверждена сервером." else "Сервер отклонил запрос." }
                var rubles = state.rubles
                var silver = state.coins
                var sales = state.sales
                var promotions = state.promotionSeconds
                var limits = state.limits
                // On success, each balance is taken from the packet if present and clamped at
                // zero. The sale and promotion entries for group "g" are removed.
                if (ok) {
                    rubles = json.optInt("r", rubles).coerceAtLeast(0)
                    silver = json.optInt("s", silver).coerceAtLeast(0)
                    sales = sales - json.optInt("g", -1)
                    promotions = promotions - json.optInt("g", -1)
                    // The limit for "id" (or "g") drops by one and never goes below zero: 2
                    // becomes 1, and 0 stays 0.
                    if (json.optInt("id", json.optInt("g", -1)) in limits)
                        limits = limits.toMutableMap().also {
                            val id = json.optInt("id", json.optInt("g", -1))
                            it[id] = ((it[id] ?: 1) - 1).coerceAtLeast(0)
                        }
                }
                // The first four arguments are positional, in the order rubles, coins, sales,
                // limits. lastReceiptId lets the check above catch a replayed result, and a
                // receipt is made only when a purchase was pending.
                state.copy(rubles, silver, sales, limits, pending = false, message = text,
                    revision = version, requestId = null,
                    outcomeUnknown = false, lastReceiptId = state.requestId,
                    restoredRequest = false,
                    receipt = if (state.pending) DonateReceipt(ok, text, state.requestId, version) else null,
                    promotionSeconds = promotions,
                    resultRequiredCoins = (json.opt("k") as? Number)?.toString()?.toIntOrNull()
                        ?.takeIf { it in 1..1_000_000 },
                )
            }
            // If "p" is present but invalid, the gift timer is cleared. If "p" is absent, the old
            // value is kept. Promotions longer than 31,536,000 seconds (365 days) are dropped.
            2 -> {
                state.copy(
                    giftSeconds = if (json.has("p"))
                        (json.opt("p") as? Number)?.toInt()?.takeIf { it in 0..31_536_000 }
                    else state.giftSeconds,
                    promotionSeconds = state.promotionSeconds +
                        pairs(json.optJSONArray("s")).filterValues { it <= 31_536_000 },
                    revision = version,
                )
            }
            // Both balances are kept when their key is missing.
            3 -> state.copy(rubles = json.optInt("r", state.rubles).coerceAtLeast(0),
                coins = json.optInt("s", state.coins).coerceAtLeast(0), revision = version)
            5 -> state.copy(coins = json.optInt("s", state.coins).coerceAtLeast(0),
                revision = version)
            // Removes the limit entry for "id".
            6 -> state.copy(limits = state.limits - json.optInt("id", -1), revision = version)
            // Merges in the limits, with the incoming values replacing existing keys.
            7 -> state.copy(limits = state.limits +
                pairs(json.optJSONArray("b")), revision = version)
            // Here the sale percent is read at index 1 and the promotion time at index 2.
            8 -> state.copy(
                sales = state.sales + sales(json.optJSONArray("s"), 1),
                promotionSeconds = state.promotionSeconds + promotionTimes(json.optJSONArray("s"), 2),
                revision = version,
            )
            else -> state
        }
    }

    /**
     * Row 0 becomes the standard colour. Rows with a bad or duplicate gameColor are skipped.
     */
    fun carColors(text: String): List<DonateCarColor> {
        val root = JSONArray(text)
        require(root.length() <= 256)
        val colors = buildList<DonateCarColor> {
            for (index in 0 until root.length()) {
                val row = root.optJSONObject(index) ?: continue
                val id = row.optInt("gameColor", -1)
                // any checks the list being built, so the first row keeps a repeated ID.
                if (id !in 0..255 || any { it.gameColor == id }) continue
                val hex = row.optString("color").removePrefix("#")
                // Six hex digits get an opaque alpha, so "FF0000" becomes 0xFFFF0000. Eight digits
                // are kept as given. Anything else leaves rgb null, but the colour is still added.
                val rgb = hex.takeIf { it.matches(Regex("[0-9a-fA-F]{6}|[0-9a-fA-F]{8}")) }
                    ?.toLongOrNull(16)
                    ?.let { if (hex.length == 6) it or 0xFF000000L else it }
                add(DonateCarColor(id, index == 0, rgb))
            }
        }
        // If row 0 was skipped, no entry is standard and this throws.
        require(colors.isNotEmpty() && colors.first().standard)
        return colors
    }

    /**
     * Builds the t 0 request with the price and item ID. It throws if the item cannot be bought or
     * the coins fall short.
     */
    fun buy(state: DonateGuiState, item: DonateItem, color: DonateCarColor? = null): JSONObject {
        require(item.purchaseSupported && item.type in categories && !state.pending &&
            !state.outcomeUnknown &&
            !item.group && (state.limits[item.id] ?: 1) != 0 &&
            state.coins >= state.price(item, color))
        return JSONObject().put("t", 0).put("m", state.price(item, color)).put("p", item.id)
            .apply {
                if (item.car) {
                    // A null colour fails this check, so the `!!` below cannot meet null.
                    require(color?.gameColor in 0..255)
                    put("l", color!!.gameColor)
                } else put("c", item.count)
            }
    }
    /**
     * Cancels only a non-restored pending request whose ID is 102 or 124.
     */
    fun cancelledInput(state: DonateGuiState, requestId: Int): DonateGuiState {
        require(requestId in setOf(102, 124) && state.pending && state.requestId == requestId &&
            !state.restoredRequest)
        return state.copy(pending = false, requestId = null,
            message = "Действие отменено.", outcomeUnknown = false)
    }
    /**
     * Expects the packet from buy. Its "p" item ID becomes the requestId that receive later
     * matches.
     */
    fun waiting(state: DonateGuiState, packet: JSONObject): DonateGuiState {
        require(!state.pending && !state.outcomeUnknown && packet.optInt("t", -1) == 0 &&
            packet.optInt("p", -1) >= 0)
        val gift = packet.getInt("p")
        return state.copy(pending = true, message = null, requestId = gift,
            receipt = null, revision = state.revision + 1)
    }
    /**
     * Only a pending state is marked. After that, buy and waiting refuse until receive or
     * cancelledInput clears the flag.
     */
    fun timedOut(state: DonateGuiState): DonateGuiState = if (!state.pending) state else state.copy(
        message = "Ответ о покупке задерживается. Повторная оплата заблокирована до подтверждения сервера.",
        outcomeUnknown = true)
    /**
     * parent takes precedence over category. An unknown or non-group parent gives an empty list.
     * Child order is kept, and child IDs missing from the catalog are skipped.
     */
    fun visible(catalog: List<DonateItem>, category: Int?, parent: Int?): List<DonateItem> =
        if (parent != null) {
            val owner = catalog.firstOrNull { it.id == parent && it.group } ?: return emptyList()
            val byId = catalog.associateBy { it.id }
            owner.children.mapNotNull { byId[it] }
        } else catalog.filter { category == null || it.type == category }
    /**
     * The amount must be in 1..1000000, or this throws.
     */
    fun customMoney(value: Int): JSONObject {
        require(value in 1..1_000_000)
        return JSONObject().put("t", 4).put("v", value)
    }
    fun closed(): JSONObject = JSONObject().put("t", 3)
    fun openCases(): JSONObject = JSONObject().put("t", 1)
    /**
     * Drops negative or non-integer pairs. A later duplicate key overwrites an earlier one.
     */
    private fun pairs(raw: JSONArray?): Map<Int, Int> = buildMap {
        rows(raw, 2, 8_000).forEach { row ->
            val key = row.opt(0)?.toString()?.toIntOrNull()
            val value = row.opt(1)?.toString()?.toIntOrNull()
            if (key != null && value != null && key >= 0 && value >= 0) put(key, value)
        }
    }

    /**
     * offset picks the column that holds the seconds, and times outside 0..31536000 are dropped.
     */
    private fun promotionTimes(raw: JSONArray?, offset: Int): Map<Int, Int> = buildMap {
        rows(raw, 3, 12_000).forEach { row ->
            val group = row.opt(0)?.toString()?.toIntOrNull()
            val seconds = row.opt(offset)?.toString()?.toIntOrNull()
            if (group != null && seconds != null && group >= 0 && seconds in 0..31_536_000)
                put(group, seconds)
        }
    }
    /**
     * Percentages outside 0..100 are dropped.
     */
    private fun sales(raw: JSONArray?, percentOffset: Int = 2): Map<Int, Int> = buildMap {
        rows(raw, 3, 12_000).forEach { row ->
            val group = row.opt(0)?.toString()?.toIntOrNull()
            val rate = row.opt(percentOffset)?.toString()?.toIntOrNull()
            if (group != null && rate != null && group >= 0 && rate in 0..100) put(group, rate)
        }
    }
    // Accepts either an array of rows or a flat array cut into rows of [width] values.
    private fun rows(raw: JSONArray?, width: Int, maximumValues: Int): List<JSONArray> {
        // Longer input gives an empty list. In flat mode a trailing partial row is dropped: a
        // length of 7 at width 3 gives rows starting at 0 and 3. One nested array switches to row
        // mode, which skips other entries and rows of the wrong width.
        if (raw == null || raw.length() > maximumValues) return emptyList()
        return if ((0 until raw.length()).any { raw.opt(it) is JSONArray }) {
            (0 until raw.length().coerceAtMost(maximumValues / width))
                .mapNotNull { raw.optJSONArray(it)?.takeIf { row -> row.length() == width } }
        } else ((0 until raw.length() / width * width step width).map { start ->
            JSONArray().apply { repeat(width) { put(raw.opt(start + it)) } }
        })
    }
}
