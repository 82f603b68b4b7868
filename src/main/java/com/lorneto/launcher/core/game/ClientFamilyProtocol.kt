/*
 * Keeps a family menu's state in step with a server by turning user actions into JSON packets and
 * folding server replies back into an immutable FamilyMenuState. prepare checks an action against
 * the current state and builds a packet keyed by "t". It also stores the action as request, with
 * pending set to that "t", and it refuses to run while another request is pending. receive matches
 * each incoming packet against that outstanding request, writes the parsed data into a copy and
 * clears the request through withPages. timedOut decides whether a silent request is dropped,
 * refreshed or kept blocking. Accepted changes bump revision, while packets that match nothing
 * come back as the same state object.
 */
package com.lorneto.launcher.core.game

import java.nio.charset.Charset
import org.json.JSONArray
import com.lorneto.launcher.core.game.ClientDonorGuiProtocol.int
import org.json.JSONObject

/**
 * Holds no mutable state of its own; every method takes a FamilyMenuState and returns a new copy
 * or null, so callers must keep the latest returned state.
 */
object ClientFamilyProtocol {
    const val SCREEN = 45
    /**
     * Six entries, one per permission column 0..5 that allowed, Permission and the rp arrays
     * index; MemberOperation uses columns 1, 2 and 3, and invitationCommand uses column 0.
     */
    val permissionNames = listOf("Принимать игроков", "Исключать игроков", "Изменять ранги", "Управлять мутом", "Участие в войне", "Доступ к складу")
    /**
     * ShopBuy looks items up with single on the first field, so ids must stay unique or prepare
     * throws.
     */
    val shop = listOf(FamilyShopItem(0, 389, "Кейс", 80), FamilyShopItem(1, 442, "Катана", 100), FamilyShopItem(2, 408, "Панама Stone", 60), FamilyShopItem(3, 438, "Медведь", 100), FamilyShopItem(4, 451, "Акула", 100), FamilyShopItem(5, 449, "Лодка", 100), FamilyShopItem(6, 461, "Пакет", 50), FamilyShopItem(7, 454, "Гитара", 60))
    /**
     * Its index range bounds both the cl value accepted from the server and the id a Color action
     * may send; ids outside it are dropped or rejected.
     */
    val palette = listOf(0xFFFF8C00, 0xFFFF8C00, 0xFFFF8C00, 0xFFFF8C00, 0xFFFF8C00, 0xFFFF8C00, 0xFF32CD32, 0xFFFF0000, 0xFFFF8C00, 0xFFFF8C00, 0xFFFF8C00, 0xFFFF8C00, 0xFFFF0000, 0xFFFF8C00, 0xFFFF8C00, 0xFF32CD32, 0xFFFF8C00, 0xFFC9E8F2)
    val pages = listOf(FamilyPage.HOME, FamilyPage.MEMBERS, FamilyPage.CARS, FamilyPage.RANKS, FamilyPage.NOTICES, FamilyPage.RATING, FamilyPage.UPGRADES, FamilyPage.SHOP, FamilyPage.TOKENS, FamilyPage.COLORS, FamilyPage.QUESTS, FamilyPage.TOP_REWARDS)
    /**
     * Switches to pages that need no server request and returns null when the switch is not
     * allowed. For example, going from QUESTS to HOME with nothing pending yields page HOME, while
     * asking for HOME from MEMBERS returns null because HOME needs a server round trip.
     */
    fun localPage(state: FamilyMenuState, page: FamilyPage): FamilyMenuState? {
        // Returning to HOME this way does not add HOME to loaded, and it keeps tokenQuote.
        if (page == FamilyPage.HOME && state.page in setOf(FamilyPage.QUESTS, FamilyPage.TOP_REWARDS) && state.pending == null) return state.copy(page = page, message = null, revision = state.revision + 1)
        // Blocked while a request is pending so the page does not change under it. Clearing
        // tokenQuote means a price seen earlier cannot be bought, since BuyTokens needs tokenQuote
        // to equal its quote.
        if (page !in setOf(FamilyPage.SHOP, FamilyPage.TOKENS, FamilyPage.QUESTS, FamilyPage.TOP_REWARDS) || state.pending != null) return null
        return state.copy(page = page, loaded = state.loaded + page, message = null, tokenQuote = null, revision = state.revision + 1)
    }

    /**
     * Returns null when the menu should close (c == 1, o == 0 or a confirmed leave), previous or
     * state when a packet is ignored, and a revision-bumped copy when a packet is accepted. The
     * checks run in this order, so c and o win over any outstanding request.
     */
    fun receive(previous: FamilyMenuState?, json: JSONObject): FamilyMenuState? {
        if (json.int("c") == 1) return null
        if (json.int("o") == 0) return null
        // o == 1 carries the full header, which builds a fresh state instead of patching the old
        // one, so loaded pages and lists start empty.
        if (json.int("o") == 1) {
            // A missing, non-string or blank name keeps previous as it is, which may still be
            // null.
            val name = json.opt("n") as? String ?: return previous
            if (name.isBlank()) return previous
            // Permissions are taken only as exactly six values, each in 1..5. Anything else gives
            // an empty list, and that also switches permissionProtocol off. myRank is read only
            // when pc == 1.
            val permissions = ints(json.optJSONArray("rp"), 6)?.takeIf { it.size == 6 && it.all { value -> value in 1 until 6 } } ?: emptyList()
            // pi uses the same 0..1503 range as invitationCommand, and unreadNotices is clamped to 0..9999.
            val state = FamilyMenuState(ClientDonorGuiProtocol.clean(name, 64), json.int("k") == 1, json.int("m"), json.int("j"), ClientDonorGuiProtocol.clean(json.opt("pn") as? String ?: "", 24), json.int("pi")?.takeIf { it in 0..1503 }, revision = (previous?.revision ?: 0) + 1, canLeave = json.int("fx") == 1, unreadNotices = (json.int("y") ?: 0).coerceIn(0, 9999), inTop = json.int("b") == 1, permissionProtocol = json.int("pc") == 1 && permissions.size == 6, myRank = if (json.int("pc") == 1) json.int("mr")?.takeIf { it in 1 until 6 } else null, permissions = permissions)
            // While a purchase is in flight, a header for the same family keeps the request,
            // pending, quote and unknown flag so the late purchase reply can still be matched. A
            // header naming another family is not applied at all: only the message changes and
            // revision stays the same.
            return if (previous != null && financialInFlight(previous)) if (previous.name == state.name) state.copy(request = previous.request, pending = previous.pending, message = "Ожидаем результат предыдущей покупки.", tokenQuote = previous.tokenQuote, financialUnknown = previous.financialUnknown) else previous.copy(message = "Ожидаем результат покупки в предыдущей семье.") else state
        }
        // Every packet other than the header needs an existing state; with none the menu stays
        // closed.
        val state = previous ?: return null
        // A packet without a numeric t is ignored.
        val type = json.int("t") ?: return state
        val request = state.request
        if (type == 10 && request == FamilyAction.Leave) {
            // A confirmed leave closes the menu by returning null.
            if (json.int("s") == 1) return null
        }
        // base is used only on accepted paths, so ignored packets leave revision unchanged.
        val base = state.copy(revision = state.revision + 1)
        // A rejected leave completes the request without a page, so the current page stays.
        if (type == 10 && request == FamilyAction.Leave) if (json.int("s") == 0) return base.withPages(null).copy(message = "Сервер отклонил выход из семьи.")
        // The t values here mirror the t values prepare sends, and each branch also checks the
        // request type so replies to other actions are ignored.
        when (type) {
            5 -> {
                // A missing id is treated as 0.
                when (json.int("id") ?: 0) {
                    0 -> {
                        // The overview is accepted only while a HOME navigation is outstanding and
                        // am is present.
                        if (json.int("am") != null && request == FamilyAction.Navigate(FamilyPage.HOME)) {
                            // Insertion order is kept, so the stats appear in the order written
                            // below.
                            val stats = linkedMapOf<String, String>()
                            json.int("am")?.let { stats["Участников"] = it.toString() }
                            json.int("r")?.let { stats["Репутация"] = it.toString() }
                            listOf("my" to "Деньги на складе", "mk" to "Материалы", "ms" to "Маски", "pn" to "Патроны", "bt" to "Бронежилеты").forEach { (key, title) ->
                                val values = json.optJSONArray(key)
                                // Each key holds a [current, total] pair; for example my = [1500,
                                // 5000] gives "1500 / 5000". Pairs with a non-integer part are
                                // skipped.
                                if (values?.length() == 2) {
                                    val current = number(values.opt(0))
                                    val total = number(values.opt(1))
                                    if (current != null && total != null) stats[title] = "$current / $total"
                                }
                            }
                            return base.copy(page = FamilyPage.HOME, overview = stats).withPages(FamilyPage.HOME)
                        }
                    }

                    1 -> {
                        // RANKS and COLORS share one request packet in prepare, so the reply opens
                        // whichever of the two pages was requested.
                        if (json.int("st") == 1 && request is FamilyAction.Navigate && request.page in setOf(FamilyPage.RANKS, FamilyPage.COLORS)) {
                            // More than five rank names, or any non-string, makes strings return
                            // null, and the reply is ignored.
                            val ranks = strings(json.optJSONArray("r"), 5) ?: return state
                            val color = json.int("cl")?.takeIf { it in palette.indices }
                            // The colors page needs a valid cl, while the ranks page keeps the old
                            // colorId when cl is missing.
                            if (request.page == FamilyPage.COLORS && color == null) return state
                            val permissions = ints(json.optJSONArray("rp"), 6)?.takeIf { it.size == 6 && it.all { value -> value in 1 until 6 } } ?: emptyList()
                            return base.copy(page = request.page, ranks = ranks, colorId = color ?: state.colorId, permissions = permissions, permissionProtocol = json.int("pc") == 1 && permissions.size == 6, myRank = if (json.int("pc") == 1) json.int("mr")?.takeIf { it in 1 until 6 } else null).withPages(request.page)
                        }
                        // A permission change counts only when the reply echoes the sent minimum
                        // rank and column. RANKS is then dropped from loaded and refresh holds a
                        // RANKS navigation, so the table is fetched again instead of being patched
                        // locally.
                        if (request is FamilyAction.Permission && json.int("s") == 2 && json.int("n") == 1 && json.int("r") == request.minRank && json.int("k") == request.column && json.int("b") == 1) return base.withPages(null).copy(loaded = base.loaded - FamilyPage.RANKS, refresh = FamilyAction.Navigate(FamilyPage.RANKS))
                        // The reply must echo the requested color id before colorId changes.
                        if (request is FamilyAction.Color && json.int("s") == 3 && json.int("n") == 1 && json.int("r") == request.id) return base.copy(colorId = request.id).withPages(null)
                        // Rank numbers are 1-based, so renaming rank 2 replaces ranks[1] and
                        // leaves every other rank as it was.
                        if (request is FamilyAction.RenameRank && json.int("s") == 1 && json.int("n") == 1 && json.int("r") == request.rank) return base.copy(ranks = state.ranks.mapIndexed { index, rank -> if (index + 1 == request.rank) request.name else rank }).withPages(null).copy(message = "Сервер подтвердил изменение ранга.")
                    }

                    2 -> {
                        when (json.int("s")) {
                            0 -> {
                                // The list is accepted only while a MEMBERS navigation is
                                // outstanding.
                                if (request != FamilyAction.Navigate(FamilyPage.MEMBERS)) return state
                                val names = strings(json.optJSONArray("np"), 512) ?: return state
                                val meta = json.optJSONArray("rs") ?: return state
                                // np names and rs metadata are parallel arrays; a length mismatch
                                // ignores the whole reply.
                                if (meta.length() != names.size) return state
                                val members = names.mapIndexedNotNull { index, name ->
                                    val data = meta.optJSONArray(index) ?: return@mapIndexedNotNull null
                                    val rank = number(data.opt(0)) ?: return@mapIndexedNotNull null
                                    val mute = number(data.opt(1)) ?: return@mapIndexedNotNull null
                                    // Members need a name of 1..24 characters, a rank in 1..5 and
                                    // a mute in 0..2.
                                    if (name.length !in 1..24 || rank !in 1..5 || mute !in 0..2) return@mapIndexedNotNull null
                                    FamilyMember(name, rank, mute)
                                }.distinctBy { it.name }
                                return base.copy(page = FamilyPage.MEMBERS, members = members).withPages(FamilyPage.MEMBERS)
                            }

                            1 -> {
                                // The member's name comes from the outstanding request, not from
                                // the packet.
                                val expected = request as? FamilyAction.Member ?: return state
                                val rank = json.int("rb") ?: return state
                                // sk is kept only in 0..65535 and rk only in 1..5. The other
                                // numbers are stored as given and may be null.
                                return base.copy(page = FamilyPage.MEMBER, member = FamilyMemberInfo(expected.name, json.int("sk")?.takeIf { it in 0..65535 }, rank, ClientDonorGuiProtocol.clean(json.opt("rn") as? String ?: "", 64), json.int("rv"), json.int("rp"), json.int("m"), json.int("rk")?.takeIf { it in 1 until 6 })).withPages(FamilyPage.MEMBER)
                            }

                            2 -> {
                                // After a successful operation both member pages are unloaded. A
                                // kick refreshes the list, since the member is gone, and any other
                                // operation refreshes that member's details.
                                if (request is FamilyAction.MemberOperation && json.int("r") == 1) {
                                    val action = if (request.operation == FamilyMemberOperation.KICK) FamilyAction.Navigate(FamilyPage.MEMBERS) else FamilyAction.Member(request.name)
                                    return base.withPages(null).copy(loaded = base.loaded - FamilyPage.MEMBER - FamilyPage.MEMBERS, refresh = action)
                                }
                            }
                        }
                    }

                    3 -> {
                        // r must echo the flag prepare sent: 1 for a non-safe request and 0 for a
                        // safe one.
                        if (request is FamilyAction.Storage && json.int("r") == if (!request.safe) 1 else 0) return base.withPages(null).copy(message = "Запрос к складу передан серверу.")
                    }

                    4 -> {
                        // A logs reply only completes the request; no data is stored.
                        if (request == FamilyAction.Logs && json.int("s") == 1) return base.withPages(null)
                    }
                }
            }

            2 -> {
                // The car list is recognised by id being an array, which separates it from the
                // single-car replies below.
                if (json.has("id") && json.opt("id") is JSONArray && request == FamilyAction.Navigate(FamilyPage.CARS)) {
                    val ids = ints(json.optJSONArray("id"), 256) ?: return state
                    val names = strings(json.optJSONArray("n"), 256) ?: return state
                    val ranks = ints(json.optJSONArray("r"), 256) ?: return state
                    val statuses = ints(json.optJSONArray("st"), 256) ?: return state
                    // The four arrays are parallel. Cars with a non-positive id are dropped, and
                    // for repeated ids the first one is kept.
                    if (ids.size != names.size || ids.size != ranks.size || ids.size != statuses.size) return state
                    val cars = ids.indices.mapNotNull { index -> if (ids[index] <= 0) null else FamilyCar(ids[index], names[index], ranks[index], statuses[index]) }.distinctBy { it.id }
                    return base.copy(page = FamilyPage.CARS, cars = cars).withPages(FamilyPage.CARS)
                }
                // The car id comes from the request; the name is cleaned to 100 characters.
                if (json.int("s") == 1 && request is FamilyAction.Car) {
                    val name = json.opt("n") as? String ?: return state
                    return base.copy(page = FamilyPage.CAR, car = FamilyCarInfo(request.id, ClientDonorGuiProtocol.clean(name, 100), json.int("m"), json.int("r"), json.int("d"))).withPages(FamilyPage.CAR)
                }
                // Only d values of 0 or 1 complete the request; any other value leaves it pending.
                if (json.int("s") == 2 && request is FamilyAction.CarOperation) if (json.int("d") in 0..1) return base.withPages(null).copy(message = if (json.int("d") == 1) "Сервер подтвердил действие с автомобилем." else "Сервер отклонил действие с автомобилем.")
            }

            3 -> {
                // s == 1 needs a non-negative na as the new token balance and clears
                // financialUnknown. Any other s value leaves the purchase pending.
                if (request is FamilyAction.ShopBuy) return when (json.int("s")) {
                    1 -> {
                        val tokens = json.int("na") ?: return state
                        if (tokens < 0) return state
                        base.copy(tokens = tokens, financialUnknown = false).withPages(null).copy(message = "Покупка подтверждена сервером. Предметы — в инвентаре.")
                    }

                    0 -> base.withPages(null).copy(message = "Сервер отклонил покупку.")
                    else -> state
                }
            }

            4 -> {
                // y must hold exactly three levels, each in 1..7, and m must be non-negative. m is
                // stored into warehouseMoney.
                if (request == FamilyAction.Navigate(FamilyPage.UPGRADES) && json.int("s") == 3) {
                    val levels = ints(json.optJSONArray("y"), 3)?.takeIf { it.size == 3 && it.all { level -> level in 1..7 } } ?: return state
                    val cooldown = json.int("m")?.takeIf { it >= 0 } ?: return state
                    return base.copy(page = FamilyPage.UPGRADES, upgradeLevels = levels, warehouseMoney = cooldown).withPages(FamilyPage.UPGRADES)
                }
                if (request is FamilyAction.Upgrade && json.int("s") in 0..1) {
                    // A success must echo the upgraded id, while a rejection needs none. Both
                    // outcomes unload UPGRADES and schedule it again.
                    if (json.int("s") == 1 && json.int("id") != request.id) return state
                    return base.withPages(null).copy(loaded = base.loaded - FamilyPage.UPGRADES, refresh = FamilyAction.Navigate(FamilyPage.UPGRADES), message = if (json.int("s") == 1) "Сервер подтвердил улучшение." else "Сервер отклонил улучшение.")
                }
            }

            6 -> {
                when (json.int("b")) {
                    0 -> {
                        if (request != FamilyAction.Navigate(FamilyPage.NOTICES)) return state
                        val messages = json.optJSONArray("m") ?: return state
                        val ids = ints(json.optJSONArray("x"), 256) ?: return state
                        // Message entries and x ids are parallel and limited to 256.
                        if (messages.length() != ids.size || messages.length() > 256) return state
                        // Each message is a [text, author] array, cleaned to 258 and 24
                        // characters. Non-positive or repeated ids are dropped.
                        return base.copy(page = FamilyPage.NOTICES, notices = ids.mapIndexedNotNull { index, id -> val item = messages.optJSONArray(index) ?: return@mapIndexedNotNull null; val text = item.opt(0) as? String ?: return@mapIndexedNotNull null; val author = item.opt(1) as? String ?: return@mapIndexedNotNull null; if (id <= 0) null else FamilyNotice(id, ClientDonorGuiProtocol.clean(text, 258), ClientDonorGuiProtocol.clean(author, 24)) }.distinctBy { it.id }).withPages(FamilyPage.NOTICES)
                    }

                    // The publish counts only if the echoed text, after cleaning, equals the text
                    // sent. NOTICES is unloaded, but no refresh is set.
                    1 -> if (request is FamilyAction.Publish && json.opt("k") is String && ClientDonorGuiProtocol.clean(json.getString("k"), 258) == request.text) return base.withPages(null).copy(loaded = base.loaded - FamilyPage.NOTICES, message = "Сервер принял объявление.")
                    // A confirmed delete removes the notice locally instead of reloading the list.
                    2 -> if (request is FamilyAction.DeleteNotice && json.int("d") == request.id) return base.withPages(null).copy(notices = base.notices.filterNot { it.id == request.id })
                }
            }

            7 -> {
                if (request != FamilyAction.Navigate(FamilyPage.RATING)) return state
                val names = strings(json.optJSONArray("mn"), 100) ?: return state
                val values = json.optJSONArray("m") ?: return state
                if (values.length() != names.size) return state
                // Each value may be a bare number or wrapped as [n]; non-integer values drop that
                // entry.
                return base.copy(page = FamilyPage.RATING, rating = names.mapIndexedNotNull { index, name -> number(values.optJSONArray(index)?.opt(0) ?: values.opt(index))?.let { FamilyRating(name, it) } }).withPages(FamilyPage.RATING)
            }

            9 -> {
                // A quote needs a positive price in m and tp == 0. The token count is taken from
                // the request.
                if (request is FamilyAction.QuoteTokens && json.int("s") == 1) {
                    val price = json.int("m")?.takeIf { it > 0 } ?: return state
                    if (json.int("tp") != 0) return state
                    return base.copy(tokenQuote = FamilyTokenQuote(request.count, price)).withPages(null)
                }
                // Only s == 2 with r of 1 or 0 completes the purchase; any other combination
                // leaves it pending and blocking.
                if (request is FamilyAction.BuyTokens) return when (json.int("s")) {
                    2 -> when (json.int("r")) {
                        1 -> {
                            val tokens = json.int("m")?.takeIf { it >= 0 } ?: return state
                            val balance = json.int("bc")?.takeIf { it >= 0 } ?: return state
                            // m here is the new token count and bc the new balance; both must be
                            // non-negative or the reply is ignored.
                            base.copy(tokens = tokens, bcBalance = balance, tokenQuote = null, financialUnknown = false).withPages(null).copy(message = "Сервер подтвердил покупку токенов.")
                        }

                        0 -> base.copy(tokenQuote = null).withPages(null).copy(message = "Сервер отклонил покупку токенов.")
                        else -> state
                    }

                    else -> state
                }
            }
        }
        // An unmatched packet returns state itself, so the request stays outstanding.
        return state
    }

    // Completes the current request; when a page is given, it is opened and marked as loaded.
    private fun FamilyMenuState.withPages(page: FamilyPage?) = copy(page = page ?: this.page, loaded = page?.let { loaded + it } ?: loaded, request = null, pending = null, message = null, financialUnknown = false, refresh = null)
    /**
     * Failed checks throw, either from require or from the explicit throw for MEMBER and CAR
     * navigation, and the state is then left unchanged. On success the new state records the
     * action, and pending holds the packet's t for receive and timedOut.
     */
    fun prepare(state: FamilyMenuState, action: FamilyAction): Pair<FamilyMenuState, JSONObject> {
        // Only one request may be outstanding at a time.
        require(state.pending == null)
        val packet = when (action) {
            is FamilyAction.Navigate -> when (action.page) {
                FamilyPage.HOME -> JSONObject().put("t", 5).put("id", 0)
                FamilyPage.MEMBERS -> JSONObject().put("t", 5).put("id", 2).put("s", 0)
                FamilyPage.CARS -> JSONObject().put("t", 2).put("s", 0)
                // Both pages send the same request; receive uses the stored action to tell them
                // apart.
                FamilyPage.RANKS, FamilyPage.COLORS -> JSONObject().put("t", 5).put("id", 1).put("s", 0)
                FamilyPage.NOTICES -> JSONObject().put("t", 6).put("b", 0)
                FamilyPage.RATING -> JSONObject().put("t", 7)
                FamilyPage.UPGRADES -> JSONObject().put("t", 4).put("s", 0)
                else -> throw IllegalStateException("Select a server-provided member or car")
            }

            is FamilyAction.Member -> {
                // Only names from the loaded member list may be requested.
                require(state.members.any { it.name == action.name })
                JSONObject().put("t", 5).put("id", 2).put("s", 1).put("n", action.name)
            }

            is FamilyAction.Car -> {
                require(state.cars.any { it.id == action.id })
                JSONObject().put("t", 2).put("s", 1).put("id", action.id)
            }

            is FamilyAction.CarOperation -> {
                // Operations apply only to the car whose details are open, and only codes 0, 1 and
                // 4 are sent.
                require(state.car != null && state.car.id == action.id && state.cars.any { it.id == action.id } && action.operation in setOf(0, 1, 4))
                JSONObject().put("t", 2).put("s", 2).put("m", action.id).put("id", action.operation)
            }

            is FamilyAction.Publish -> {
                // The text must come through clean(text, 60) unchanged and must not be blank, so
                // over-long or altered text is refused instead of trimmed.
                require(state.leader && action.text == ClientDonorGuiProtocol.clean(action.text, 60) && action.text.isNotBlank())
                // The text must also be encodable in windows-1251.
                require(Charset.forName("windows-1251").newEncoder().canEncode(action.text))
                require(action.text.none { it == '"' || it == '\\' || it == '\n' || it == '\r' })
                JSONObject().put("t", 6).put("b", 1).put("m", action.text)
            }

            is FamilyAction.DeleteNotice -> {
                require(state.leader && state.notices.any { it.id == action.id })
                JSONObject().put("t", 6).put("b", 2).put("x", action.id)
            }

            is FamilyAction.Permission -> {
                // Needs the RANKS page loaded with a full six-entry permission table; the packet
                // always sends n = 1.
                require(state.leader && state.permissionProtocol && state.loaded.contains(FamilyPage.RANKS) && action.column in 0..5 && action.minRank in 1..5 && state.permissions.size == 6)
                JSONObject().put("t", 5).put("id", 1).put("s", 2).put("r", action.minRank).put("k", action.column).put("n", 1)
            }

            is FamilyAction.RenameRank -> {
                // The rank must exist in the loaded list, and the name must be 3..24 characters
                // with no comma or control characters.
                require(state.leader && action.rank in 1..state.ranks.size && action.name.length in 3..24 && action.name.all { it != ',' && it.code >= 32 } && action.name == ClientDonorGuiProtocol.clean(action.name, 24))
                require(Charset.forName("windows-1251").newEncoder().canEncode(action.name))
                JSONObject().put("t", 5).put("id", 1).put("s", 1).put("r", action.rank).put("n", action.name)
            }

            is FamilyAction.MemberOperation -> {
                val member = requireNotNull(state.member)
                // Picks the permission column the sender must hold: 1 for kick, 2 for promote or
                // demote, and 3 for everything else.
                val permission = when (action.operation) {
                    FamilyMemberOperation.KICK -> 1
                    FamilyMemberOperation.PROMOTE, FamilyMemberOperation.DEMOTE -> 2
                    else -> 3
                }
                // The member's details must be open and must match the action, and a player cannot
                // act on their own nickname.
                require(allowed(state, permission) && state.loaded.contains(FamilyPage.MEMBER) && member.name == action.name && action.name != state.nickname && state.members.any { it.name == action.name })
                val rank = member.rankId
                // A non-leader may act only on a lower rank; a missing myRank counts as 0, so
                // every such request is refused.
                require(state.leader || (rank != null && rank < (state.myRank ?: 0)))
                when (action.operation) {
                    // Promotion is allowed from ranks 1..3, demotion from 2..5, and reducing a
                    // mute needs a mute above zero.
                    FamilyMemberOperation.PROMOTE -> require(rank in 1..3)
                    FamilyMemberOperation.DEMOTE -> require(rank in 2..5)
                    FamilyMemberOperation.REDUCE_MUTE -> require((member.mute ?: 0) > 0)
                    else -> Unit
                }
                JSONObject().put("t", 5).put("id", 2).put("s", 2).put("r", action.operation.type).put("k", action.operation.value).put("n", action.name)
            }

            is FamilyAction.Upgrade -> {
                // Upgrades are requested only from levels 1..6, one below the highest level
                // receive accepts.
                require(state.leader && state.loaded.contains(FamilyPage.UPGRADES) && action.id in 0..2 && (state.upgradeLevels.getOrNull(action.id) ?: 0) in 1..6)
                JSONObject().put("t", 4).put("s", 1).put("id", action.id)
            }

            is FamilyAction.Storage -> JSONObject().put("t", 5).put("id", 3).put("r", if (!action.safe) 1 else 0).put("s", if (!action.safe) 1 else 0)
            is FamilyAction.Color -> {
                require(state.leader && state.loaded.contains(FamilyPage.COLORS) && action.id in palette.indices)
                JSONObject().put("t", 5).put("id", 1).put("s", 3).put("r", action.id)
            }

            is FamilyAction.ShopBuy -> {
                // An unknown item id makes single throw.
                val item = shop.single { it.id == action.id }
                // A null balance counts as -1, so an unknown balance blocks every purchase.
                require(state.page == FamilyPage.SHOP && !state.financialUnknown && (state.tokens ?: -1) >= item.price)
                JSONObject().put("t", 3).put("id", item.id)
            }

            is FamilyAction.QuoteTokens -> {
                require(state.page == FamilyPage.TOKENS && !state.financialUnknown && action.count in 1..100000)
                JSONObject().put("t", 9).put("s", 1).put("v", action.count)
            }

            is FamilyAction.BuyTokens -> {
                // The quote must be exactly the one stored by the last quote reply.
                require(state.page == FamilyPage.TOKENS && !state.financialUnknown && state.tokenQuote == action.quote && action.quote.count in 1..100000 && action.quote.price > 0)
                JSONObject().put("t", 9).put("s", 2).put("v", action.quote.count)
            }

            FamilyAction.Logs -> {
                require(state.leader)
                JSONObject().put("t", 5).put("id", 4)
            }

            FamilyAction.Leave -> {
                // Leaders cannot leave, and leaving is blocked while a purchase result is unknown.
                require(!state.leader && state.canLeave && !state.financialUnknown)
                JSONObject().put("t", 10).put("s", 0)
            }
        }
        // The stored quote is kept unless a new quote is being requested.
        return state.copy(request = action, pending = packet.getInt("t"), message = null, tokenQuote = state.tokenQuote.takeUnless { action is FamilyAction.QuoteTokens }, refresh = null, revision = state.revision + 1) to packet
    }

    /**
     * Returns null for actions without timeout handling. Purchases keep request and pending and
     * set financialUnknown, so a late reply still matches while further purchases stay blocked.
     * The refresh cases drop the request and schedule the affected page to be fetched again.
     */
    fun timedOut(state: FamilyMenuState): FamilyMenuState? {
        return when (val request = state.request) {
            is FamilyAction.ShopBuy, is FamilyAction.BuyTokens -> state.copy(message = "Результат покупки неизвестен. Повторная покупка заблокирована до ответа сервера.", financialUnknown = true)
            is FamilyAction.Permission -> state.copy(loaded = state.loaded - FamilyPage.RANKS, request = null, pending = null, refresh = FamilyAction.Navigate(FamilyPage.RANKS), message = "Запрашиваем актуальные доступы у сервера…")
            is FamilyAction.Color -> state.copy(loaded = state.loaded - FamilyPage.COLORS, request = null, pending = null, refresh = FamilyAction.Navigate(FamilyPage.COLORS), message = "Обновляем цвет семьи…")
            is FamilyAction.Upgrade -> state.copy(loaded = state.loaded - FamilyPage.UPGRADES, request = null, pending = null, refresh = FamilyAction.Navigate(FamilyPage.UPGRADES), message = "Запрашиваем состояние улучшений у сервера…")
            is FamilyAction.MemberOperation -> state.copy(loaded = state.loaded - FamilyPage.MEMBER - FamilyPage.MEMBERS, request = null, pending = null, refresh = FamilyAction.Navigate(FamilyPage.MEMBERS), message = "Запрашиваем актуальный список участников…")
            // Leave stays pending, so a late confirmation still closes the menu.
            FamilyAction.Leave -> state.copy(message = "Ожидаем подтверждение выхода из семьи.")
            is FamilyAction.QuoteTokens -> state.copy(message = "Цена не получена. Запросите её снова.", request = null, pending = null, tokenQuote = null)
            else -> null
        }
    }

    /**
     * The packet to send when the menu closes; it has t = 8 and needs no state.
     */
    fun closed(): JSONObject = JSONObject().put("t", 8)
    /**
     * && binds tighter than ||, so an unknown result alone counts as in flight, and otherwise a
     * pending ShopBuy or BuyTokens does.
     */
    fun financialInFlight(s: FamilyMenuState): Boolean = s.financialUnknown || s.pending != null && (s.request is FamilyAction.ShopBuy || s.request is FamilyAction.BuyTokens)
    /**
     * Leaders pass every valid column. Everyone else needs the permission protocol, a rank in 1..5
     * and a rank at least the column's minimum. For example, permissions[0] = 3 allows myRank 4
     * but not myRank 2.
     */
    fun allowed(s: FamilyMenuState, column: Int): Boolean {
        if (column !in 0..5) return false
        if (s.leader) return true
        if (!s.permissionProtocol) return false
        val rank = s.myRank
        return rank != null && rank in 1..5 && s.permissions.size == 6 && s.permissions[column] in 1..5 && rank >= s.permissions[column]
    }

    /**
     * Builds a chat command string instead of a JSON packet. The player's own id is refused only
     * when playerId is known.
     */
    fun invitationCommand(s: FamilyMenuState, player: Int): String {
        require(allowed(s, 0) && s.pending == null && !s.financialUnknown && player in 0..1503 && (s.playerId == null || player != s.playerId))
        return "/faminvite $player"
    }

    /**
     * Accepts only numbers that are whole and fit in Int. 3.0 gives 3, 3.5 gives null, and 1e10
     * gives null because toInt saturates to 2147483647, which differs from the double. NaN fails
     * isFinite.
     */
    private fun number(value: Any?): Int? {
        val source = value as? Number ?: return null
        val raw = source.toDouble()
        val integer = source.toInt()
        return integer.takeIf { raw.isFinite() && raw == it.toDouble() }
    }

    /**
     * Lets single-element arrays stand for their element, so [7] reads as 7.
     */
    private fun unwrap(value: Any?): Any? = if (value is JSONArray && value.length() == 1) value.opt(0) else value
    /**
     * Returns null when the array is too long or any element is not an integer; the return inside
     * map exits ints as a whole, not just that element.
     */
    private fun ints(array: JSONArray?, limit: Int): List<Int>? {
        array ?: return null
        if (array.length() > limit) return null
        return (0 until array.length()).map { number(unwrap(array.opt(it))) ?: return null }
    }

    /**
     * Works like ints for strings: each element is cleaned to 258 characters, and any non-string
     * fails the whole list.
     */
    private fun strings(array: JSONArray?, limit: Int): List<String>? {
        array ?: return null
        if (array.length() > limit) return null
        return (0 until array.length()).map { ClientDonorGuiProtocol.clean(unwrap(array.opt(it)) as? String ?: return null, 258) }
    }
}
