/*
 * Keeps a client-side rewards list in step with JSON packets exchanged with a server. prepare
 * builds an outgoing request packet and records its type as pending, and only one request may be
 * pending at a time. receive folds each incoming packet into the state: a list page is accepted
 * only if it answers the pending type, and a take or spray answer is accepted only if its id and
 * status match the request. timedOut and inFlight let a caller deal with a reply that never
 * arrives. Every accepted change bumps revision.
 */
package com.lorneto.launcher.core.game

import org.json.JSONArray
import com.lorneto.launcher.core.game.ClientDonorGuiProtocol.int
import org.json.JSONObject

object ClientRewardsProtocol {
    val filterNames = listOf("Все", "Скины", "VIP", "Аксессуары", "Транспорт", "Валюты", "Другое")

    fun receive(previous: RewardsState?, j: JSONObject): RewardsState? {
        // A closing packet drops the state
        if (j.int("o") == 0 || j.int("c") == 1) return null
        val opening = j.int("o") == 1
        val type = j.int("t") ?: return previous
        // The source comes from "rm": 0 is BP and 1 is MARKETPLACE. Any other value keeps the
        // previous source for a non-opening packet, and otherwise gives UNKNOWN.
        val source = when (j.int("rm")) { 0 -> RewardSource.BP; 1 -> RewardSource.MARKETPLACE; else -> if (!opening && previous != null) previous.source else RewardSource.UNKNOWN }
        // Answer to a take or spray request
        if (!opening && type !in 1..2) return previous?.takeIf { it.pending == 4 && type == 4 }?.let { state ->
            if (j.int("rm") != null && state.source != RewardSource.UNKNOWN && source != state.source) return state
            val action = state.request
            val id = when (action) { is RewardsAction.Take -> action.id; is RewardsAction.Spray -> action.id; else -> return state }
            if (j.int("id") != id) return state
            val status = j.int("s") ?: return state
            // The status must be 0 (rejected) or the request's own code, which is 1 for Take and 3
            // for Spray. A Spray answered with s=1, for example, is ignored.
            if (status != 0 && status != if (action is RewardsAction.Take) 1 else 3) return state
            // On confirmation the item is removed, and on rejection the items stay. In both cases
            // request and pending are cleared.
            state.copy(items = if (status == if (action is RewardsAction.Take) 1 else 3) state.items.filterNot { it.id == id } else state.items, source = source, filters = integers(j.optJSONArray("fl")) ?: state.filters, request = null, pending = null, revision = state.revision + 1, message = if (status == 0) "Сервер отклонил действие с наградой." else "Действие подтверждено сервером.")
        } ?: previous
        // An opening packet must carry type 0. A non-opening list packet must answer the pending
        // Filter (1) or Next (2).
        if (opening && type != 0) return previous
        if (!opening && (previous == null || previous.pending != type)) return previous
        // A malformed item or filter array drops the whole packet rather than applying part of it.
        val items = parse(j.optJSONArray("pr")) ?: return previous
        val filters = integers(j.optJSONArray("fl")) ?: return previous
        if (opening) {
            // A Take or Spray still waiting for its answer survives a reopen. Its request and
            // pending carry into the new state so that a late answer can still match.
            val prior = previous?.takeIf { it.request is RewardsAction.Take || it.request is RewardsAction.Spray }
            if (prior != null && prior.source != RewardSource.UNKNOWN && source != RewardSource.UNKNOWN && source != prior.source) return prior.copy(message = "Ожидаем результат в предыдущем разделе наград.")
            return RewardsState(items, source, filters, request = prior?.request, pending = prior?.pending, revision = (previous?.revision ?: 0) + 1, message = if (prior != null) "Ожидаем подтверждение предыдущего действия." else null)
        }
        val state = previous ?: return previous
        // Next page is appended without duplicate ids
        val merged = if (type == 2) (state.items + items).distinctBy { it.id }.take(2048) else items
        // The list ends when "s" is -1 or the page is empty.
        return state.copy(items = merged, source = source, filters = filters, lastPage = j.int("s") == -1 || items.isEmpty(), needsRefresh = false, request = null, pending = null, revision = state.revision + 1, message = null)
    }

    fun prepare(s: RewardsState, a: RewardsAction): Pair<RewardsState, JSONObject> {
        // Calling prepare while a reply is pending throws.
        require(s.pending == null)
        val p = when (a) {
            is RewardsAction.Filter -> {
                // Filter ids run from 1 to 7, and ids other than 1 are allowed only for the BP
                // source.
                require(a.id in 1..7 && (a.id == 1 || s.source == RewardSource.BP))
                JSONObject().put("t", 1).put("fl", a.id)
            }
            RewardsAction.Next -> {
                require(!s.lastPage && !s.needsRefresh)
                JSONObject().put("t", 2)
            }
            is RewardsAction.Take -> {
                require(s.items.any { it.id == a.id })
                JSONObject().put("t", 4).put("id", a.id).put("s", 1)
            }
            is RewardsAction.Spray -> {
                // first throws if the id is absent, before the require is checked.
                val item = s.items.first { it.id == a.id }
                require(item.spray > 0 && s.source != RewardSource.MARKETPLACE)
                JSONObject().put("t", 4).put("id", a.id).put("s", 3).put("sp", item.spray)
            }
        }
        val type = p.getInt("t")
        // pending holds the outgoing "t", which receive compares with the reply's type.
        return s.copy(selectedFilter = (a as? RewardsAction.Filter)?.id ?: s.selectedFilter, request = a, pending = type, revision = s.revision + 1, message = null) to p
    }

    /**
     * A timed-out take or spray keeps its request and pending, so prepare still refuses and a late
     * answer can still apply. A list request is dropped instead, and needsRefresh blocks Next.
     */
    fun timedOut(s: RewardsState) = if (s.request is RewardsAction.Take || s.request is RewardsAction.Spray) s.copy(message = "Результат действия неизвестен. Повторная выдача заблокирована до ответа сервера.")
    else s.copy(needsRefresh = true, request = null, pending = null, message = "Ответ списка не получен. Обновите список с начала.")

    fun closed() = JSONObject().put("c", 1)

    fun inFlight(s: RewardsState) = s.pending == 4 && (s.request is RewardsAction.Take || s.request is RewardsAction.Spray)

    /**
     * The array must hold exactly seven non-negative whole numbers, each possibly wrapped in a
     * one-element array. For example, 2.0 is read as 2, while 2.5 rejects the whole list.
     */
    private fun integers(a: JSONArray?): List<Int>? = if (a == null || a.length() != 7) null else buildList {
        repeat(7) { index ->
            val raw = a.opt(index)
            val value = ((if (raw is JSONArray && raw.length() == 1) raw.opt(0) else raw) as? Number) ?: return null
            if (value.toDouble() != value.toInt().toDouble() || value.toInt() < 0) return null
            add(value.toInt())
        }
    }

    private fun parse(a: JSONArray?): List<RewardEntry>? {
        // A page may hold at most 64 entries. Any invalid field in any entry rejects the entire
        // page.
        if (a == null || a.length() > 64) return null
        val values = mutableSetOf<Int>()
        return buildList(a.length()) {
            repeat(a.length()) { reward ->
                val raw = a.opt(reward)
                val value = when (val maybe = if (raw is JSONArray && raw.length() == 1) raw.opt(0) else raw) {
                    is JSONObject -> maybe
                    else -> return null
                }
                fun id(name: String) = value.int(name)
                // Ids must be positive and unique within the page, and a repeated id rejects the
                // page.
                val rewardId = id("id")?.takeIf { it > 0 && values.add(it) } ?: return null
                val rawName = value.opt("n") as? String ?: return null
                val rewardName = ClientDonorGuiProtocol.clean(rawName, 160)?.takeIf { it.isNotBlank() } ?: return null
                val techId = id("td")?.takeIf { it in 1..100 } ?: return null
                val element = id("el")?.takeIf { it in 0..65535 } ?: return null
                val level = id("c")?.takeIf { it in -1..65535 } ?: return null
                val deposit = id("ds")?.takeIf { it >= 0 } ?: return null
                val spray = id("sp")?.takeIf { it >= 0 } ?: return null
                val color = id("r")?.takeIf { it in 0..20 } ?: return null
                val torch = id("ct")?.takeIf { it >= 0 } ?: return null
                val rawElements = value.optJSONArray("els") ?: return null
                // Each entry carries at most four tags, and each tag is passed through clean with
                // a limit of 32.
                if (rawElements.length() > 4) return null
                val elements = List(rawElements.length()) { item ->
                    val maybe = rawElements.opt(item)
                    val text = (if (maybe is JSONArray && maybe.length() == 1) maybe.opt(0) else maybe) as? String ?: return null
                    ClientDonorGuiProtocol.clean(text, 32)
                }
                add(RewardEntry(rewardId, rewardName, techId, element, level, deposit, spray, color, torch, elements))
            }
        }
    }
}
