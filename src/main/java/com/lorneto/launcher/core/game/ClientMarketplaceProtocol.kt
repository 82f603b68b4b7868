/*
 * Converts marketplace JSON packets to and from an immutable MarketplaceState and enforces that
 * only one request is in flight at a time. prepare checks a user action against the current state,
 * records the action and its packet type "t" as pending, and returns the packet to send. receive
 * matches a server reply against that pending type and request, and then either advances the state
 * or returns the previous state unchanged. timedOut releases the lock when no reply arrives.
 * Callers must wait for receive or timedOut before calling prepare again, because prepare requires
 * that nothing is pending.
 */
package com.lorneto.launcher.core.game

import com.lorneto.launcher.core.game.ClientDonorGuiProtocol.clean
import com.lorneto.launcher.core.game.ClientDonorGuiProtocol.int
import java.nio.charset.Charset
import org.json.JSONArray
import org.json.JSONObject

/** Pure marketplace protocol and request-lock state machine. */
object ClientMarketplaceProtocol {
    /** Applies a server packet to the state; null means the marketplace is closed. */
    fun receive(previous: MarketplaceState?, json: JSONObject): MarketplaceState? {
        return when {
            // The close test runs before the open test, so a packet carrying both c=1 and o=1
            // closes the marketplace.
            json.int("c") == 1 || json.int("o") == 0 -> null
            // An open packet builds a fresh state from scratch; if any required field is bad, the
            // previous state is returned, which may be null. The revision continues from the old
            // count and never restarts.
            json.int("o") == 1 -> {
                val money = json.int("m")?.takeIf { it >= 0 }
                    ?: return previous
                val products = products(json.optJSONArray("n"), readOnly = false)
                    ?: return previous
                // "pn" takes priority over "nm". The name is cut to 24 characters, and a blank
                // result rejects the whole packet.
                val nick = (json.opt("pn") as? String ?: json.opt("nm") as? String)
                    ?.let { clean(it, 24) }
                if (nick.isNullOrBlank()) return previous
                MarketplaceState(
                    nickname = nick,
                    money = money,
                    products = products,
                    revision = (previous?.revision ?: 0) + 1,
                )
            }
            // While the marketplace is closed, every packet that is not an open packet is ignored.
            previous == null -> null
            else -> {
                val type = json.int("t") ?: return previous
                val money = json.int("m")
                    ?.takeIf { it >= 0 } ?: previous.money
                val next = previous.copy(
                    money = money,
                    refresh = null,
                    revision = previous.revision + 1,
                )
                // Type 26 is accepted at any time as a money-only update, whatever is pending.
                if (type == 26) return next
                val request = previous.request
                // A list reply is accepted when its type is pending. It is also accepted when it
                // is type 2 with nothing pending, the MAIN tab shown and no detail open. For
                // example, if 6 is pending and a type 2 list arrives, the reply is dropped.
                if (json.has("n") && type in setOf(1, 2, 3, 4, 5, 6, 9, 19, 21)) {
                    // The main list may also arrive unrequested while nothing is pending.
                    if (previous.pending != type &&
                        (previous.pending != null ||
                            type != 2 ||
                            previous.tab != MarketTab.MAIN ||
                            previous.detail != null)
                    ) return previous
                    if (type == 1) {
                        // The profile is the first element of "n". It may be an object, or a
                        // one-element array that wraps an object.
                        val profile = json.optJSONArray("n").objectAt(0)
                            ?: return previous
                        val name = (profile.opt("dm") as? String)?.let { clean(it, 24) }
                            ?: return previous
                        val count = profile.int("ct")
                            ?.takeIf { it >= 0 } ?: return previous
                        val total = profile.int("cs")
                            ?.takeIf { it >= 0 } ?: return previous
                        // On a profile reply the product list is emptied, because the profile
                        // takes the place of the list.
                        return next.copy(
                            products = emptyList(),
                            profile = MarketProfile(name, count, total),
                            detail = null,
                        ).receiveDone()
                    }
                    // On the history tab the list is parsed read-only, so duplicate ids are
                    // allowed there.
                    val products = products(
                        json.optJSONArray("n"),
                        previous.tab == MarketTab.HISTORY,
                    ) ?: return previous
                    // Missing paging fields default to 1. For example, lt=3 with ls=2 fails page
                    // <= pages, and the whole reply is dropped.
                    val page = json.int("lt") ?: 1
                    val pages = json.int("ls") ?: 1
                    return if (page in 1..100_000 && page <= pages && pages < 100_002)
                        next.copy(
                            products = products,
                            page = page,
                            pages = pages,
                            detail = null,
                        ).receiveDone()
                    else previous
                }
                // Every remaining reply must answer the pending type, and a recorded action must
                // exist.
                if (previous.pending != type || request == null) return previous
                // err 0 rejects any action. receiveDone runs before copy so that this message
                // survives the clear.
                if (json.int("err") == 0)
                    return next.receiveDone().copy(
                        message = "Сервер отклонил действие.",
                    )
                // Submit and Withdraw succeed only with err 1. Success closes the detail and sets
                // refresh to reload the current tab. Any other reply, including list-type replies
                // without "n", leaves the state unchanged.
                when (request) {
                    is MarketAction.Select -> {
                        // The reply must answer the same mode and id that were selected.
                        if (type != request.mode.wire || json.int("id") != request.id)
                            return previous
                        val title = (json.opt("dm") as? String)?.let { clean(it, 120) }
                            ?.takeIf { it.isNotBlank() } ?: return previous
                        val price = json.int("cs")
                            ?.takeIf { it >= 0 } ?: return previous
                        val amount = json.int("ct")
                            ?.takeIf { it >= 0 } ?: return previous
                        // The selected item must still be in the current list; its fields become
                        // the base of the detail.
                        val item = previous.products
                            .firstOrNull { it.id == request.id }
                            ?: return previous
                        // Selling a type 3 item always shows an amount of 1, matching how
                        // products() treats type 3. Otherwise an amount of 0 rejects the reply.
                        val resolvedAmount =
                            if (request.mode == MarketMode.SELL && item.type == 3) 1
                            else amount
                        if (resolvedAmount <= 0) return previous
                        // For the model, "modelid" is used first, then "md", then the item's
                        // existing model.
                        MarketDetail(
                            mode = request.mode,
                            product = item.copy(
                                model = json.int("modelid")
                                    ?: json.int("md")
                                    ?: item.model,
                                name = title,
                                amount = resolvedAmount,
                                price = price,
                                status = json.int("st") ?: item.status,
                            ),
                        ).let { detail ->
                            next.copy(detail = detail).receiveDone()
                        }
                    }
                    is MarketAction.Like -> {
                        // A like succeeds only with err 1 and the same id. "l" must be 0 or 1, and
                        // it updates only the matching product.
                        if (json.int("err") != 1 || json.int("id") != request.id)
                            return previous
                        val liked = json.int("l")
                            ?.takeIf { it in 0..1 }
                            ?.let { it == 1 }
                            ?: return previous
                        next.copy(products = previous.products.map {
                            if (it.id == request.id) it.copy(liked = liked) else it
                        }).receiveDone()
                    }
                    is MarketAction.Submit, is MarketAction.Withdraw ->
                        if (json.int("err") == 1) next.copy(detail = null).receiveDone().copy(
                            refresh = MarketAction.Tab(previous.tab),
                            message = "Действие подтверждено сервером. Обновляем список…",
                        )
                        else previous
                    else -> previous
                }
            }
        }
    }

    /**
     * Releases the request lock and clears the status message. Replies that are accepted end here.
     */
    private fun MarketplaceState.receiveDone() = copy(
        request = null,
        pending = null,
        message = null,
    )

    /** Validates an action and returns the locked state together with its request packet. */
    fun prepare(state: MarketplaceState, action: MarketAction): Pair<MarketplaceState, JSONObject> {
        // A second request while one is pending throws IllegalArgumentException.
        require(state.pending == null)
        // Select and Submit keep the open detail, since Submit reads it. Every other action closes
        // it.
        val interactive = state.copy(
            detail = if (action is MarketAction.Select || action is MarketAction.Submit)
                state.detail
            else
                null
        )
        val packet = when (action) {
            is MarketAction.Tab -> {
                // Switching tabs empties the list and resets paging until the tab's reply arrives.
                val next = interactive.copy(
                    tab = action.tab,
                    products = emptyList(),
                    page = 1,
                    pages = 1,
                )
                next to JSONObject().put("t", action.tab.wire)
            }
            is MarketAction.Page -> {
                // Paging needs a paged list tab with no detail open, and a page inside 1..pages.
                require(
                    state.detail == null &&
                        state.tab != MarketTab.PROFILE &&
                        state.tab != MarketTab.HISTORY,
                )
                require(action.page in 1..state.pages)
                interactive to JSONObject().put("t", 6).put("lt", action.page)
            }
            is MarketAction.Search -> {
                // The text must already be in cleaned form, at most 63 characters, and encodable
                // in windows-1251. Otherwise the action throws.
                require(
                    state.tab in setOf(
                        MarketTab.MAIN,
                        MarketTab.FAVORITES,
                        MarketTab.OWN,
                    ) && action.text == clean(action.text, 63),
                )
                require(
                    Charset.forName("windows-1251")
                        .newEncoder()
                        .canEncode(action.text)
                )
                interactive to
                    JSONObject().put("t", 19).put("s", action.text)
            }
            is MarketAction.Sort -> {
                require(
                    state.tab in setOf(
                        MarketTab.MAIN,
                        MarketTab.FAVORITES,
                        MarketTab.OWN,
                    ) && action.order in 0..2
                )
                interactive to
                    JSONObject().put("t", 21).put("st", action.order)
            }
            is MarketAction.Select -> {
                // Selling allows id 0, while other modes need a positive id. The id must also be
                // present in the current list.
                require(
                    state.products.any { it.id == action.id } &&
                        ((action.mode == MarketMode.SELL && action.id >= 0) ||
                            action.id > 0)
                )
                // Each mode is allowed only from its own tab. For example, BUY works from MAIN or
                // FAVORITES, and SELL only from INVENTORY.
                val valid = when (action.mode) {
                    MarketMode.BUY -> state.tab in setOf(
                        MarketTab.MAIN,
                        MarketTab.FAVORITES,
                    )
                    MarketMode.SELL -> state.tab == MarketTab.INVENTORY
                    MarketMode.EDIT -> state.tab == MarketTab.OWN
                    MarketMode.HISTORY -> state.tab == MarketTab.HISTORY
                }
                require(valid)
                interactive to
                    JSONObject().put("t", action.mode.wire).put("id", action.id)
            }
            is MarketAction.Like -> {
                require(
                    state.tab in setOf(
                        MarketTab.MAIN,
                        MarketTab.FAVORITES,
                    ) &&
                        action.id > 0 &&
                        state.products.any { it.id == action.id }
                )
                interactive to
                    JSONObject().put("t", 14).put("id", action.id)
            }
            is MarketAction.Submit -> {
                // After a payment timed out, no further Submit is allowed.
                require(!state.financialUnknown)
                val detail = requireNotNull(state.detail)
                require(detail.mode != MarketMode.HISTORY)
                // The amount is capped by the stock and by 999. For example, a stock of 5 allows
                // 1..5.
                require(action.amount in 1..minOf(detail.product.amount, 999))
                // BUY uses the listed price, while SELL and EDIT use the price the user entered.
                val price =
                    if (detail.mode == MarketMode.BUY) detail.product.price
                    else action.price
                // The product is computed in Long so it cannot overflow Int. For example, 999 ×
                // 3,000,000 = 2,997,000,000 exceeds the cap and is rejected, while 999 × 2,000,000
                // = 1,998,000,000 passes.
                require(
                    price in 100..999_999_999 &&
                        action.amount.toLong() * price <= 2_000_000_000L
                )
                val packet = when (detail.mode) {
                    MarketMode.BUY -> {
                        // A purchase must also fit the known balance.
                        require(
                            action.amount.toLong() * price <= state.money
                        )
                        JSONObject()
                            .put("t", 13)
                            .put("id", detail.product.id)
                            .put("ct", action.amount)
                    }
                    MarketMode.SELL ->
                        JSONObject()
                            .put("t", 11)
                            .put("ct", action.amount)
                            .put("cs", price)
                            .put("rs", 0)
                    MarketMode.EDIT ->
                        JSONObject()
                            .put("t", 16)
                            .put("id", detail.product.id)
                            .put("cs", price)
                            .put("rs", 0)
                    // The earlier require on the mode makes this branch unreachable.
                    MarketMode.HISTORY ->
                        error("History is read-only")
                }
                interactive to packet
            }
            is MarketAction.Withdraw -> {
                require(
                    !state.financialUnknown &&
                        state.tab == MarketTab.OWN &&
                        action.id > 0 &&
                        state.products.any { it.id == action.id }
                )
                interactive to
                    JSONObject().put("t", 17).put("id", action.id)
            }
        }
        // Pending becomes the packet's own "t" value, which receive compares against the reply
        // type. For example, Page locks on 6.
        val (next, json) = packet
        val value = json.getInt("t")
        return next.copy(
            request = action,
            refresh = null,
            revision = state.revision + 1,
            pending = value,
            message = null,
        ) to json
    }

    /** Clears the pending request after a timeout; an unanswered payment blocks further payments. */
    fun timedOut(state: MarketplaceState): MarketplaceState {
        // Only Submit and Withdraw count as financial. The flag is only ever OR-ed here. The fresh
        // state built from an open packet does not copy it across.
        val financial =
            state.request is MarketAction.Submit ||
                state.request is MarketAction.Withdraw
        return state.copy(
            request = null,
            financialUnknown = state.financialUnknown || financial,
            refresh = null,
            pending = null,
            message = if (financial) {
                "Результат операции неизвестен. Проверьте деньги и предметы; повторное списание заблокировано до нового открытия площадки."
            } else {
                "Ответ сервера не получен. Запрос можно повторить."
            },
        )
    }

    /** Packet that closes the marketplace. */
    fun closed(): JSONObject = JSONObject().put("c", 1)

    /**
     * Accepts either an object or a one-element array that wraps an object; anything else gives
     * null.
     */
    private fun JSONArray?.objectAt(index: Int): JSONObject? {
        val value = this?.opt(index)
        return value as? JSONObject
            ?: (value as? JSONArray)?.takeIf { it.length() == 1 }?.optJSONObject(0)
    }

    /**
     * Returns null for the whole list if it has more than 256 entries or if any single entry is
     * invalid, so a partly bad list is never shown.
     */
    private fun products(values: JSONArray?, readOnly: Boolean): List<MarketProduct>? {
        if (values == null || values.length() > 256) return null
        val result = ArrayList<MarketProduct>(values.length())
        for (index in 0 until values.length()) {
            val item = values.objectAt(index) ?: return null
            val id = item.int("id")?.takeIf { it >= 0 } ?: return null
            // "md" must be positive and is stored as the second constructor argument. The model
            // comes separately from "modelid".
            val inv = item.int("md")?.takeIf { it > 0 } ?: return null
            val type = item.int("pt")?.takeIf { it in 0..3 } ?: return null
            val name = (item.opt("dm") as? String)?.let { clean(it, 120) }
                ?.takeIf { it.isNotBlank() } ?: return null
            val rawAmount = item.int("ct")?.takeIf { it >= 0 } ?: return null
            // A type 3 item always counts as 1, whatever "ct" says. Any other type with "ct" 0
            // makes the list invalid.
            val amount = if (type == 3) 1 else rawAmount
            if (amount < 1) return null
            val price = item.int("cs")?.takeIf { it >= 0 } ?: return null
            result += MarketProduct(
                id,
                inv,
                item.int("modelid"),
                type,
                name,
                amount,
                price,
                clean(item.opt("nm") as? String ?: "", 24),
                item.int("l") == 1,
                item.int("tp") ?: 0,
            )
        }
        // Outside read-only lists, duplicate ids reject the list, because Select, Like and
        // Withdraw look products up by id.
        if (!readOnly && result.map { it.id }.distinct().size != result.size)
            return null
        return result
    }
}
