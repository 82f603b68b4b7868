/*
 * Keeps the client-side state of a cases screen in step with a JSON message protocol, so that paid
 * opens, result handling, bonus claims and dust operations are not sent twice. prepare checks an
 * immutable CasesState, builds the outgoing payload and marks the request pending. receive folds
 * each server payload into the previous state and returns either a new copy or the old state
 * unchanged. timedOut and restored handle replies that never arrived, including after a restart,
 * by setting unknown, which makes prepare refuse every further request.
 */
package com.lorneto.launcher.core.game

import org.json.JSONArray
import com.lorneto.launcher.core.game.ClientDonorGuiProtocol.int
import org.json.JSONObject

/**
 * Every handler is a pure function of its inputs, so the caller must store the returned state and
 * pass it to the next call.
 */
object ClientCasesProtocol {
    const val SCREEN = 73
    /**
     * This is the inverse of journalId: 1282 gives id 128 and mode 2, while 1283 gives mode 3 and
     * returns null.
     */
    fun restored(packed: Int): CasesState? {
        val action = CasesAction.Open(packed / 10, packed % 10)
        if (action.id !in 1..128 || action.mode !in 1..2) return null
        // pending 2 together with unknown makes inFlight true and makes prepare fail, so only a
        // server reply can clear this state.
        return CasesState(
            emptyList(), action.id, 0, 0, 0, emptyList(),
            request = action, unknown = true, pending = 2,
            message = "Ожидаем подтверждение открытия предыдущей сессии. Запрос повторно не отправляется."
        )
    }
    fun journalId(action: CasesAction.Open): Int {
        require(action.id in 1..128 && action.mode in 1..2)
        return action.id * 10 + action.mode
    }
    fun price(state: CasesState, mode: Int): Int? =
        if (mode == 1) state.quoteOne else if (mode == 2) state.quoteTen else null
    /**
     * Open, Results, Bonus and Dust may already have changed server data, so they stay pending and
     * block resending. Any other request is simply dropped.
     */
    fun timedOut(state: CasesState): CasesState {
        val confirmable = state.request is CasesAction.Open || state.request is CasesAction.Results ||
            state.request is CasesAction.Bonus || state.request == CasesAction.Dust
        return if (confirmable) {
            state.copy(
                unknown = true,
                message = "Результат операции неизвестен. Повторная отправка заблокирована до ответа сервера."
            )
        } else state.copy(
            request = null,
            pending = null,
            message = "Ответ сервера задерживается. Обновите список."
        )
    }
    fun receive(old: CasesState?, payload: JSONObject): CasesState? {
        // A null result means the screen is closed, or that no state can be built yet.
        if (payload.int("c") == 1 || payload.int("o") == 0)
            return null
        if (payload.int("o") == 1 &&
            payload.int("t") == 2 &&
            payload.int("s") == 0 &&
            payload.int("bid") != null
        ) {
            // This check comes before the t == 2 branch, so a payload that matches it never
            // reaches the open-rejection handling.
            return old ?: CasesState(
                emptyList(), 1, 0, 0, 0, emptyList(),
                message = "Загружаем каталог кейсов…"
            )
        }
        if (payload.int("t") == 1) {
            // Any malformed field from here on returns old unchanged. The return inside a map
            // lambda exits receive, because map is inline.
            val selected = payload.int("cs")?.takeIf { it > 0 } ?: return old
            val items = payload.optJSONArray("cc")
            // Without a case list in the payload the previously known cases are kept
            val parsed = if (items == null) {
                old?.cases ?: return null
            } else {
                val entries = objects(items, 128) ?: return old
                entries.map {
                    CaseEntry(
                        it.int("id")?.takeIf { id -> id > 0 } ?: return old,
                        it.int("cot")?.takeIf { cot -> cot >= 0 } ?: return old,
                        (it.int("du")?.takeIf { du -> du in 0..1 } ?: return old) == 1
                    )
                }
            }
            // The selected case must be one of the listed ids, and the ids must be unique.
            if (parsed.isEmpty() || parsed.map { it.id }.distinct().size != parsed.size ||
                selected !in parsed.map { it.id }
            ) return old
            val balance = payload.int("bc")?.takeIf { it >= 0 } ?: return old
            val dust = payload.int("pc")?.takeIf { it >= 0 } ?: return old
            val openedCases = payload.int("bcc")?.takeIf { it >= 0 } ?: return old
            val bonuses = objects(payload.optJSONArray("cb"), 5)?.map {
                CaseBonus(
                    it.int("id")?.takeIf { id -> id > 0 } ?: return old,
                    it.int("state")?.takeIf { state -> state in 1..3 } ?: return old
                )
            } ?: return old
            if (bonuses.map { it.id }.distinct().size != bonuses.size) return old
            // Old awards are reused only when the catalog is still for the same case. Switching
            // cases without "aw" leaves the award list empty.
            val awards = if (payload.has("aw")) {
                objects(payload.optJSONArray("aw"), 40)?.map {
                    CaseAward(
                        it.int("id")?.takeIf { id -> id > 0 } ?: return old,
                        ClientDonorGuiProtocol.clean(it.opt("n") as? String ?: return old, 80),
                        it.int("sp")?.takeIf { sp -> sp >= 0 } ?: return old
                    )
                } ?: return old
            } else if (old != null && old.selected == selected) old.awards else emptyList()
            if (awards.map { it.id }.distinct().size != awards.size) return old
            // A quote outside 0..20,000,000 becomes null, which later makes price null and stops
            // prepare from opening.
            val q1 = payload.int("q1")?.takeIf { it in 0..20_000_000 }
            val q10 = payload.int("q10")?.takeIf { it in 0..20_000_000 }
            val canOne = payload.int("cv") == 1
            // revision grows by one with every accepted catalog. next takes the constructor
            // defaults for request and pending instead of old's.
            val next = CasesState(
                parsed, selected, balance, dust, openedCases, bonuses, awards,
                quoteOne = q1, quoteTen = q10, safeProtocol = canOne, revision = (old?.revision ?: 0) + 1
            )
            // A catalog for another case than the one being selected is ignored
            if (old?.request is CasesAction.Select && old.request.id != selected) return old
            // During an open, results, or bonus request, only the balances, cases and quotes are
            // updated. The selection, the results and the pending request are kept, so the reply
            // still matches.
            if (old != null && inFlight(old) && old.request != CasesAction.Dust) {
                return next.copy(
                    selected = old.selected,
                    awards = old.awards.ifEmpty { if (selected == old.selected) next.awards else emptyList() },
                    results = old.results,
                    request = old.request,
                    unknown = old.unknown,
                    pending = old.pending,
                    message = "Ожидаем результат предыдущего открытия."
                )
            }
            // Unprocessed results keep the award list they were drawn against, so prepare(Results)
            // can still check their spray values.
            return if (old != null && old.results.isNotEmpty()) next.copy(
                awards = old.awards, results = old.results
            ) else next
        }
        if (payload.int("t") == 2) {
            val pending = old ?: return null
            val action = pending.request as? CasesAction.Open ?: return pending
            if (payload.int("s") == 0)
                // A rejection is final only when the server uses the safe protocol and does not
                // mark the outcome as unknown ("uk" 1). Clearing the quotes forces a new catalog
                // before the next open.
                return if (pending.safeProtocol && payload.int("uk") != 1)
                    pending.copy(
                    quoteOne = null, quoteTen = null,
                    request = null, pending = null, unknown = false, revision = pending.revision + 1,
                    message = "Сервер отклонил открытие. Обновите список и цену."
                ) else timedOut(pending)
            // The reply must match the pending open's case and mode, or it is ignored.
            if (payload.int("s") != 1 ||
                payload.int("cs") != action.id ||
                payload.int("type") != action.mode
            ) return pending
            val prizes = payload.optJSONArray("pr") ?: return pending
            val expected = if (action.mode == 1) 1 else 10
            if (prizes.length() != expected) return pending
            val ids = (0 until expected).map { index ->
                val prize = prizes.opt(index).let { if (it is JSONArray && it.length() == 1) it.opt(0) else it }
                val id = prize as? Number ?: return pending
                // This accepts only whole positive numbers. For example, 3.0 becomes 3, while 3.5
                // fails because 3.5 != 3.0.
                if (id.toDouble() != id.toInt().toDouble() || id.toInt() <= 0) return pending
                id.toInt()
            }
            // When the award list is known, every prize id must appear in it. An empty list skips
            // this check.
            if (pending.awards.isNotEmpty() && ids.any { id -> pending.awards.none { it.id == id } })
                return pending
            val balance = payload.int("bc")?.takeIf { it >= 0 } ?: return pending
            val dust = payload.int("pc")?.takeIf { it >= 0 } ?: return pending
            val openedCases = payload.int("bcc")?.takeIf { it >= 0 } ?: return pending
            return pending.copy(
                bc = balance,
                dust = dust,
                opened = openedCases,
                results = ids,
                quoteOne = null,
                quoteTen = null,
                request = null,
                pending = null,
                unknown = false,
                revision = pending.revision + 1,
                message = "Награды сохранены сервером. Получение доступно в разделе наград."
            )
        }
        if (payload.int("t") == 3) {
            val pending = old ?: return null
            if (pending.request !is CasesAction.Results) return pending
            if (payload.int("s") != 1) return pending
            val balance = payload.int("bc")?.takeIf { it >= 0 } ?: return pending
            val dust =
                payload.int("pc")?.takeIf { it >= 0 } ?: return pending
            // Clearing the results allows Select, Open, Bonus, Dust and Refresh again.
            return pending.copy(
                bc = balance,
                dust = dust,
                results = emptyList(),
                request = null,
                pending = null,
                unknown = false,
                revision = pending.revision + 1,
                message = "Сервер подтвердил обработку результатов. Выдача предметов — через /reward."
            )
        }
        // Types other than 1, 2, 3 and 7 leave the state unchanged.
        if (payload.int("t") != 7) return old
        val pending = old ?: return null
        if (pending.request !is CasesAction.Bonus) return pending
        // A failed bonus reply keeps the request pending, so it stays blocked until a later
        // payload or timeout.
        return if (payload.int("s") == 1) pending.copy(
            request = null,
            pending = null,
            unknown = false,
            revision = pending.revision + 1,
            message = "Бонус сохранён сервером в разделе наград."
        ) else pending
    }
    /**
     * This covers the same four requests that timedOut treats as confirmable. Select, Donate, Pass
     * and Refresh never count as in flight.
     */
    fun inFlight(state: CasesState): Boolean = state.pending != null && (
        state.request is CasesAction.Open || state.request is CasesAction.Results ||
            state.request is CasesAction.Bonus || state.request == CasesAction.Dust
        )
    fun closed(): JSONObject = JSONObject().put("c", 1)
    /**
     * Each require throws IllegalArgumentException, so the caller must check the state before
     * offering an action. The returned state must replace the old one before the payload is sent.
     */
    fun prepare(state: CasesState, action: CasesAction): Pair<CasesState, JSONObject> {
        require(state.pending == null && !state.unknown)
        val payload = when (action) {
            is CasesAction.Select -> {
                require(state.results.isEmpty() && state.cases.any { it.id == action.id })
                JSONObject().put("t", 1).put("cs", action.id)
            }
            is CasesAction.Open -> {
                // Opening requires the currently selected case, a safe-protocol catalog, no
                // unprocessed results, and a quote the balance can cover.
                require(state.results.isEmpty() && state.safeProtocol && action.id == state.selected &&
                    action.mode in 1..2)
                val quote = requireNotNull(price(state, action.mode))
                require(quote <= state.bc)
                // The quoted price is sent along with the request, so the open is tied to the
                // price the client showed.
                JSONObject().put("t", 2).put("cs", action.id).put("type", action.mode)
                    .put("v", 1).put("q", quote)
            }
            is CasesAction.Results -> {
                require(state.results.isNotEmpty())
                if (action.spray) {
                    // Spraying is allowed only if every result has a known award with a positive
                    // spray value.
                    require(
                        state.results.all { id -> state.awards.any { it.id == id && it.spray > 0 } }
                    )
                }
                // Results go either entirely to bt1 or entirely to bt2. The other array is sent
                // empty.
                JSONObject().put("t", 3)
                    .put("bt1", JSONArray(if (action.spray) emptyList<Int>() else state.results))
                    .put("bt2", JSONArray(if (action.spray) state.results else emptyList<Int>()))
            }
            is CasesAction.Bonus -> {
                require(state.results.isEmpty() && state.bonuses.any {
                    it.id == action.id && it.status == 2
                })
                JSONObject().put("t", 7).put("b", action.id)
            }
            CasesAction.Donate -> JSONObject().put("t", 4).put("d", 1)
            CasesAction.Pass -> JSONObject().put("t", 6)
            CasesAction.Dust -> {
                // At least 2,000 dust is needed before the request can be built.
                require(state.results.isEmpty() && state.dust >= 2_000)
                JSONObject().put("t", 5)
            }
            CasesAction.Refresh -> {
                require(state.results.isEmpty())
                JSONObject().put("t", 8)
            }
        }
        // pending stores the request type, for example 2 for Open, and inFlight and timedOut rely
        // on it.
        val type = payload.getInt("t")
        return state.copy(
            request = action,
            pending = type,
            revision = state.revision + 1,
            message = null
        ) to payload
    }
    // Reads up to limit objects, unwrapping single-element arrays; any other item rejects the whole list
    private fun objects(array: JSONArray?, limit: Int): List<JSONObject>? {
        // A missing array, or one longer than limit, gives null. Callers treat null as invalid
        // input.
        if (array == null || array.length() > limit) return null
        return (0 until array.length()).map { index ->
            val item = array.opt(index).let { if (it is JSONArray && it.length() == 1) it.opt(0) else it }
            item as? JSONObject ?: return null
        }
    }
}
