/*
 * Translates between a tuning-garage UI state and server JSON messages. receive folds each
 * incoming message into an immutable TuningState: an open message (o = 1) builds a fresh state
 * from a parsed catalog, o = 0 or c = 1 drops the state, and anything else is treated as the reply
 * to the one outstanding request. prepare checks a user action against the current state, builds
 * the outgoing JSON and stores its t code as pending. receive accepts only a reply carrying that
 * same code, so prepare cannot be called again until receive or timedOut clears it. offers and
 * paintSelectors derive what may be shown and bought from the window number and parts list.
 */
package com.lorneto.launcher.core.game

import java.util.Locale
import kotlin.math.roundToInt
import org.json.JSONArray
import com.lorneto.launcher.core.game.ClientDonorGuiProtocol.int
import org.json.JSONObject

internal object ClientTuningProtocol {
    /**
     * Maps each wheel selector to the largest absolute value prepare accepts, so selector 23
     * allows -30..30; the linked map keeps the selectors in insertion order.
     */
    val wheelLimits: LinkedHashMap<Int, Int> = linkedMapOf(22 to 100, 23 to 30, 24 to 20, 25 to 20)

    val wheelNames: Map<Int, String> = mapOf(22 to "Клиренс", 23 to "Радиус", 24 to "Развал",
        25 to "Вылет")

    /**
     * Returns the next state: previous unchanged when a message is malformed or does not match, or
     * null when the garage is closed. Every accepted change raises revision by one, so callers can
     * detect updates by comparing it.
     */
    fun receive(previous: TuningState?, json: JSONObject): TuningState? {
        // Close signals are checked before the open branch, so o = 0 or c = 1 wins over any other
        // payload.
        if (json.int("o") == 0 ||
            json.int("c") == 1) return null
        if (json.int("o") == 1) {
            // Any missing or out-of-range field aborts the whole open message and keeps the
            // previous state rather than building a partial one.
            val window = json.int("w")?.takeIf { it in 0..3 }
                ?: return previous
            val car = json.int("s")?.takeIf { it >= 0 }
                ?: return previous
            val value = json.int("j")?.takeIf { it >= 0 }
                ?: return previous
            val money = json.int("m")?.takeIf { it >= 0 }
                ?: return previous
            val title = (json.opt("n") as? String)
                ?.let { ClientDonorGuiProtocol.clean(it, 64) }?.takeIf { it.isNotBlank() }
                ?: return previous
            val parts = parseParts(json.optJSONArray("k"), window) ?: return previous
            val canRefresh = json.int("rf") == 1
            return TuningState(title, window, car, value, money, parts,
                revision = (previous?.revision ?: 0) + 1, canRefresh = canRefresh)
        }
        if (previous == null) return null
        // A non-open message counts only while a request is in flight and its t equals the code
        // prepare stored in pending, so stale or unrelated replies are ignored.
        val active = previous.request ?: return previous
        val requestId = json.int("t")
        if (requestId != previous.pending) return previous
        val status = json.int("s")
        if (status == null || status !in 0..1) return previous
        // Part replies must echo the part id in d, with p as a fallback key; a mismatch leaves the
        // request pending.
        if (active is TuningAction.BuyPart &&
            (json.int("d")
                ?: json.int("p")) != active.id) return previous
        if (active is TuningAction.Install &&
            (json.int("d")
                ?: json.int("p")) != active.id) return previous
        // Vinyl removal is sent with d = 0, so its reply must echo 0.
        if (active == TuningAction.RemoveVinyl &&
            (json.int("d")
                ?: json.int("p")) != 0) return previous
        // A confirmed close does not finish here: the request stays pending until the server's
        // close event arrives and drops the state.
        if (active == TuningAction.Close && json.int("s") == 1) return previous
        val confirmed = json.int("s") == 1
        // A confirmed refresh replaces the catalog and clears locally confirmed purchases; if the
        // new list fails to parse, the request stays pending.
        if (active == TuningAction.Refresh && confirmed) {
            val refreshed = parseParts(json.optJSONArray("k"), previous.window) ?: return previous
            val money = json.int("m")?.takeIf { it >= 0 } ?: previous.money
            return previous.copy(request = null, parts = refreshed, confirmedPurchases = emptySet(),
                money = money, refresh = false, revision = previous.revision + 1,
                pending = null, message = null)
        }
        // After a confirmed paid action the state asks for a catalog refresh, unless refreshing is
        // unavailable or an exit is in progress.
        val needsRefresh = confirmed && financial(active) && previous.canRefresh &&
            !previous.exitRequested
        val money = json.int("m")?.takeIf { it >= 0 } ?: previous.money
        return previous.copy(request = null, money = money, revision = previous.revision + 1,
            refresh = needsRefresh, pending = null,
            confirmedPurchases = if (confirmed && active is TuningAction.BuyPart)
                previous.confirmedPurchases + active.id else previous.confirmedPurchases,
            exitRequested = if (active == TuningAction.Close) false else previous.exitRequested,
            message = if (confirmed) "Действие подтверждено сервером."
                else "Сервер отклонил действие.")
    }

    /**
     * Returns null when the array is absent, too long or malformed, or repeats an id, so one bad
     * row rejects the whole catalog.
     */
    private fun parseParts(array: JSONArray?, window: Int): List<TuningPart>? {
        if (array == null || array.length() > 512) return null
        // Rows that are not [id, status] pairs are accepted only as a flat list of single-value rows in window 1
        val legacyFlat = array.length() != 0 && !(0 until array.length()).all {
            array.optJSONArray(it)?.length() == 2
        }
        if (legacyFlat && (window != 1 || array.length() % 2 != 0 ||
                !(0 until array.length()).all { array.optJSONArray(it)?.length() == 1 })) return null
        // Legacy rows are joined two at a time, e.g. [[5],[1],[7],[0]] becomes part 5 with status
        // 1 and part 7 with status 0; an odd count would leave an id without a status.
        val pairs = if (legacyFlat) (0 until array.length() step 2).map { index ->
            JSONArray().put(array.getJSONArray(index).opt(0))
                .put(array.getJSONArray(index + 1).opt(0)) }
        else (0 until array.length()).map { array.getJSONArray(it) }
        // Only paired input can exceed this, since legacy input of at most 512 rows halves to at
        // most 256.
        if (pairs.size > 256) return null
        val seen = HashSet<Int>()
        return pairs.map { pair ->
            val id = pair.opt(0).let { if (it is Number && it.toDouble() == it.toInt().toDouble())
                it.toInt() else return null }
            if (id !in 0..65535 || !seen.add(id)) return null
            val status = pair.opt(1).let { if (it is Number && it.toDouble() == it.toInt().toDouble())
                it.toInt() else return null }
            if (status !in 0..2) return null
            TuningPart(id, status)
        }
    }

    /**
     * Turns parts into priced catalog entries for the current window; ids outside a window's known
     * ranges are dropped, except in window 1 where every part is listed at the service price.
     */
    fun offers(state: TuningState): List<TuningOffer> =
        state.parts.mapNotNull { part ->
            val base = servicePrice(state)
            val nitro = listOf("Азот I", "Азот II", "Азот III")
            val bodyStyle = listOf("Комфорт+", "Спорт", "Дрифт", "Спорт+")
            when (state.window) {
                0 -> when {
                    // Id 28 is the free removal entry; 29..32 become modes 1..4 at the service
                    // price.
                    part.id in 28..32 -> newOffer(base, part,
                        if (part.id == 28) "Убрать стробоскопы" else "Стробоскопы · режим ${part.id - 28}",
                        "Свет", if (part.id == 28) 0 else base, icon =
                            "donor_t_stroboscope_icon")
                    part.id == 33 -> newOffer(base, part, "Гидравлика", "Подвеска", icon =
                        "donor_t_hydraulics_icon")
                    part.id == 34 -> newOffer(base, part, "Пневмоподвеска", "Подвеска", icon =
                        "donor_t_pnevmo_icon")
                    part.id == 35 -> newOffer(base, part, "Launch control", "Двигатель", icon =
                        "donor_t_launch_control")
                    // Id 93 restores the standard sound for free.
                    part.id in 93..98 -> newOffer(base, part,
                        if (part.id == 93) "Стандартный звук" else "Звук выхлопа · ${part.id - 93}",
                        "Звук", if (part.id == 93) 0 else base, icon =
                            "donor_t_engine_sound_icon")
                    part.id == 117 -> newOffer(base, part, "Сирена", "Звук", icon = "donor_t_horn_icon")
                    part.id in 99..116 || part.id in 118..129 -> newOffer(base, part,
                        "Сигнал · ID ${part.id}", "Звук", icon = "donor_t_horn_icon")
                    else -> null
                }
                1 -> newOffer(base, part, "Деталь СТО · ID ${part.id}",
                    "Комплектующие")
                // Wheel ids 36..92 are numbered 1..57.
                2 -> if (part.id in 36..92) newOffer(base, part, "Диски №${part.id - 35}",
                    "Диски", icon = "donor_t_disks_icon") else null
                3 -> when {
                    // Price is a share of car value plus 15000, e.g. car value 1000000 and id 1
                    // give 50000 + 15000 = 65000.
                    part.id in 0..2 -> newOffer(base, part, nitro[part.id], "Азот",
                        (state.carValue * listOf(.02f, .05f, .07f)[part.id]).roundToInt() + 15000,
                        "donor_t_nitro_icon")
                    // Ids 4..27 form blocks of five whose fifth slot (8, 13, 18, 23) is skipped;
                    // the slot picks the style and the block gives the part number, e.g. id 10 is
                    // Спорт part 2 at 7% of car value plus 15000, while slot 3 adds 20000 instead.
                    part.id in 4..27 && (part.id - 4) % 5 < 4 -> {
                        val local = (part.id - 4) % 5; val group = bodyStyle[local]
                        newOffer(base, part, "$group · деталь ${1 + (part.id - 4) / 5}", group,
                            (state.carValue * floatArrayOf(.04f, .07f, .05f, .02f)[local]).roundToInt() +
                                if (local == 3) 20000 else 15000)
                    }
                    else -> null
                }
                else -> null
            }
        }

    private fun newOffer(base: Int, part: TuningPart, title: String, group: String,
        price: Int = base, icon: String = "donor_t_engine_icon") =
        TuningOffer(part, title, group, price, icon)

    /**
     * Integer division: car value 1000000 gives 10000 + 50000 = 60000, also charged for repair,
     * vinyl removal and committed paint or wheel changes.
     */
    fun servicePrice(state: TuningState): Int = state.carValue / 100 + 50000

    /**
     * prepare rejects Paint for any selector not listed here, so windows 1 and 3 cannot be
     * painted.
     */
    fun paintSelectors(state: TuningState): Map<Int, String> =
        when (state.window) {
            0 -> linkedMapOf(0 to "Кузов · 1", 1 to "Кузов · 2", 2 to "Диски",
                3 to "Передние стёкла", 4 to "Задние стёкла", 10 to "Фары",
                11 to "Неон · 1", 12 to "Неон · 2", 13 to "Неон · 3")
            2 -> linkedMapOf(2 to "Диски")
            else -> emptyMap()
        }

    /**
     * Violated preconditions throw, IllegalArgumentException from require and
     * IllegalStateException from error, and leave the given state untouched; only one request may
     * be in flight.
     */
    fun prepare(state: TuningState, action: TuningAction): Pair<TuningState, JSONObject> {
        require(state.pending == null)
        var price = 0
        val request = when (action) {
            is TuningAction.BuyPart -> {
                val part = offers(state).firstOrNull { it.part.id == action.id }
                    ?: error("Unknown catalog part")
                require(part.part.status == 0 && !(action.id in state.confirmedPurchases))
                price = part.price
                JSONObject().put("t", 7).put("d", action.id)
            }
            is TuningAction.Install -> {
                val part = offers(state).firstOrNull { it.part.id == action.id }
                    ?: error("Unknown catalog part")
                // Install needs an owned part (status 1..2); removal mode 3 is allowed only in
                // windows 1 and 2.
                require(part.part.status in 1..2 && (!action.remove ||
                    state.window in setOf(1, 2)))
                JSONObject().put("t", 5).put("d", action.id).put("mt", if (action.remove) 3 else 0)
            }
            is TuningAction.Paint -> {
                require(action.selector in paintSelectors(state) && listOf(action.red, action.green,
                    action.blue, action.alpha).all { it in 0..255 })
                if (!action.preview) price = servicePrice(state)
                JSONObject().put("t", if (action.preview) 23 else 1).put("m", action.selector)
                    .put("d", "%02X%02X%02X%02X".format(Locale.ROOT, action.red, action.green,
                        action.blue, action.alpha))
            }
            is TuningAction.Wheel -> {
                require(state.window == 2)
                val limit = wheelLimits[action.selector]
                    ?: error("Unknown wheel selector")
                require(action.value in -limit..limit)
                if (!action.preview) price = servicePrice(state)
                // Previews use their own t code and cost nothing; the committed change is charged
                // the service price.
                JSONObject().put("t", if (action.preview) 18 else 12).put("m", action.selector)
                    .put("d", action.value)
            }
            TuningAction.Refresh -> {
                require(state.canRefresh); JSONObject().put("t", 28)
            }
            TuningAction.Repair -> {
                price = servicePrice(state); JSONObject().put("t", 6)
            }
            TuningAction.ResetPreview -> JSONObject().put("t", 19)
            TuningAction.FocusVehicle -> JSONObject().put("t", 27)
            TuningAction.RemoveVinyl -> {
                require(state.window == 0); price = servicePrice(state); JSONObject().put("t", 3)
                    .put("d", 0).put("v", "remapvehicles")
            }
            TuningAction.Close -> JSONObject().put("t", 0)
        }
        // Free actions leave price at 0, so only paid ones can fail this balance check.
        require(price <= state.money)
        return state.copy(request = action, refresh = false, message = null,
            revision = state.revision + 1, pending = request.getInt("t")) to request
    }

    /**
     * Install counts here even though prepare charges nothing for it; previews, refresh, reset,
     * focus and close do not.
     */
    fun financial(action: TuningAction?): Boolean = action is TuningAction.BuyPart ||
        action is TuningAction.Install || action == TuningAction.Repair ||
        action == TuningAction.RemoveVinyl ||
        action is TuningAction.Paint && !action.preview || action is TuningAction.Wheel &&
        !action.preview

    /**
     * A financial request keeps request and pending set, so prepare keeps refusing a second
     * operation until the server answers; any other request is cleared for retry and a pending
     * exit is cancelled.
     */
    fun timedOut(state: TuningState): TuningState {
        val financial = financial(state.request)
        return if (financial) state.copy(
            message = "Ответ об оплате задерживается. Повторная операция заблокирована до ответа сервера.")
        else state.copy(request = null, exitRequested = false, pending = null,
            message = "Сервер не подтвердил действие. Можно повторить; выход ожидает события сервера.")
    }

    /**
     * Sends nothing; the flag only stops receive from asking for a refresh after a paid action.
     */
    fun requestExit(state: TuningState) = state.copy(exitRequested = true,
        message = "Завершаем операцию перед выходом…")

    /**
     * Same t = 0 payload as TuningAction.Close, but built without recording a pending request.
     */
    fun closed() = JSONObject().put("t", 0)
}
