/*
 * Turns server GUI messages, each a screen id plus a JSON payload, into immutable per-screen state
 * objects, and builds the JSON the client sends back. receive chooses a path per screen: some
 * screens go wholly to per-screen protocol objects, while the audio (9), game menu (14) and
 * vehicle (27) screens are parsed here. For a user request, action builds the payload and waiting
 * marks the state as pending with a higher revision; a later receive, error or timedOut clears or
 * replaces that pending value. opened and closed give the messages sent when a screen is shown or
 * dismissed.
 */
package com.lorneto.launcher.core.game

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object ClientDonorGuiProtocol {
    /**
     * Screen ids that receive reacts to; a message for any other id returns the current state
     * unchanged.
     */
    val screens: Set<Int> = setOf(
        1, 3, 9, 14, 16, 17, 27, 28, 34, 37, 40, 45, 66, 71, 73, 74, 77
    )

    val menu = listOf(
        GuiChoice(0, "Навигатор"),
        GuiChoice(1, "Торговая площадка"),
        GuiChoice(2, "Меню игрока"),
        GuiChoice(4, "Инвентарь"),
        GuiChoice(5, "Анимации"),
        GuiChoice(6, "Магазин"),
        GuiChoice(7, "Транспорт"),
        GuiChoice(8, "Промокод"),
        GuiChoice(9, "Поддержка"),
        GuiChoice(12, "Календарь")
    )

    /**
     * The list that action checks game-menu ids against; it is the same list as menu.
     */
    val availableMenu: List<GuiChoice> = menu

    /**
     * Ids accepted both from the server "s" list and by action; receive treats 8..11 and 16..18 as
     * groups where turning one on turns the others off.
     */
    val vehicle = listOf(
        GuiChoice(1, "Припарковать"),
        GuiChoice(3, "Замки"),
        GuiChoice(6, "Двигатель"),
        GuiChoice(5, "Launch control"),
        GuiChoice(8, "Дрифт"),
        GuiChoice(9, "Комфорт+"),
        GuiChoice(10, "Спорт"),
        GuiChoice(11, "Спорт+"),
        GuiChoice(12, "Неон"),
        GuiChoice(14, "Фары"),
        GuiChoice(15, "Стробоскопы"),
        GuiChoice(16, "Подвеска · низко"),
        GuiChoice(17, "Подвеска · обычно"),
        GuiChoice(18, "Подвеска · высоко"),
        GuiChoice(19, "Гидравлика")
    )

    /**
     * Checks run in order, and a null result closes the GUI. A family state waiting on Leave is
     * closed by t=10, s=1 before any other handling. Screens 16..17 go to the taxi protocol, and
     * the listed ids go to their own protocols. The rest use the generic open/close rules below.
     */
    fun receive(current: DonorGuiState?, screen: Int, json: JSONObject): DonorGuiState? =
        if (screen !in screens) current
        else if (screen == ClientFamilyProtocol.SCREEN && current is FamilyMenuState && current.request == FamilyAction.Leave &&
            json.int("t") == 10 && json.int("s") == 1
        ) null
        else if (screen in 16..17) ClientTaxiProtocol.receive(current, screen, json)
        else if (screen == 37 || screen == 1 || screen == 3 || screen == 28 || screen == 34 || screen == 40 ||
            screen == 66 || screen == 73 || screen == 74 || screen == 77
        ) {
            // A null result closes the current screen of the same id; other states are kept.
            when (screen) {
                // Each protocol gets the current state only when it has the matching type, so a
                // state from another screen reaches it as null.
                1 -> ClientPlatesProtocol.receive(current as? PlatesState, json)
                3 -> ClientDinerProtocol.receive(current as? DinerState, json)
                28 -> ClientTuningProtocol.receive(current as? TuningState, json)
                34 -> ClientStorageProtocol.receive(current as? StorageGuiState, json)
                40 -> ClientWoundProtocol.receive(current as? WoundState, json)
                66 -> ClientAdminToolsProtocol.receive(current as? AdminToolsState, json)
                ClientCasesProtocol.SCREEN -> ClientCasesProtocol.receive(current as? CasesState, json)
                74 -> ClientRewardsProtocol.receive(current as? RewardsState, json)
                77 -> ClientMarketplaceProtocol.receive(current as? MarketplaceState, json)
                else -> ClientDrivingSchoolProtocol.receive(current as? DrivingSchoolState, json)
            } ?: current.takeUnless { it != null && it.screen == screen }
        } else if (json.int("c") == 1 || json.int("o") == 0) {
            // A close (c=1 or o=0) drops only a state of this screen. For example, a close for 14
            // while screen 9 is shown keeps the 9 state.
            current?.takeIf { it.screen != screen }
        } else {
            val opening = json.int("o") == 1
            // An opening message (o=1) starts from no base. An update keeps the current state as
            // its base only when it belongs to this screen.
            val base = current?.takeUnless { it.screen != screen || opening }
            // An update for a screen that is not shown is ignored.
            if (!opening && base == null) current else {
                // The count continues from whatever state was current, even one from another
                // screen, so revisions keep rising across switches: 4 becomes 5, and no state
                // becomes 1.
                val nextRevision = (current?.revision ?: 0) + 1
            when (screen) {
                9 -> {
                    val old = base as? AudioMenuState
                    val type = json.int("t")
                    val page = json.int("p")
                    val count = json.int("nu")
                    // A null or out-of-range t, p below 1 or missing, or nu outside 0..4 makes the
                    // whole message be ignored.
                    if (type !in 0..1 || page == null || page < 1 || count !in 0..4) current
                    else {
                        // If "a" is missing, the active tab falls back to t, which is already
                        // checked to be non-null here.
                        val active = json.int("a") ?: type!!
                        if (active !in 0..1) current else {
                        val entries = (0 until count!!).mapNotNull { i ->
                            // Tab 0 prefers the r<i> title and falls back to m<i>.
                            val url = json.opt("r$i").takeIf { active == 0 } as? String
                                ?: json.opt("m$i") as? String ?: return@mapNotNull null
                            // On tab 1 the numeric r<i> is stored with negatives clamped to 0, and
                            // tab 0 always stores 0. Titles are cleaned and cut to 160 characters.
                            AudioEntry(i, clean(url, 160), if (active == 1) (json.int("r$i") ?: 0).coerceAtLeast(0) else 0)
                        }
                        // One missing title rejects the message. For example, nu=3 with no m2
                        // gives 2 entries, so current is kept.
                        if (entries.size != count) current else {
                            // Only the low three bits are kept, and action reads them for ids 5, 6
                            // and 7: b=13 becomes 5, which allows 5 and 7.
                            val mask = (json.int("b") ?: 0) and 7
                            // On opening there is no old state, so a message without "n" leaves
                            // this empty.
                            val pending = json.opt("n") as? String ?: old?.playing ?: ""
                            AudioMenuState(active, page, mask, entries, clean(pending, 160), nextRevision)
                        }
                        }
                    }
                }
                14 -> {
                    val old = base as? GameMenuState ?: GameMenuState()
                    val isText = json.int("i") == 1
                    // A text reply (i=1) in an update whose t equals the pending id closes the
                    // menu. Otherwise only the revision rises, and pending and message are kept.
                    if (!opening && isText && old.pending == json.int("t")) null
                    else old.copy(revision = nextRevision)
                }
                27 -> {
                    val list = json.optJSONArray("s")
                    // An opening without the "s" list is ignored.
                    if (opening && list == null) current else {
                    val old = base as? VehicleMenuState
                    // Reads up to 32 entries, each a number or a one-element array, and drops
                    // unknown ids. With no list, the previous set (or an empty one) is kept.
                    val enabled = list?.let { array ->
                        (0 until minOf(array.length(), 32)).mapNotNull { i ->
                            val v = array.opt(i)
                            (if (v is JSONArray && v.length() == 1) v.intAt(0) else asInt(v))
                                ?.takeIf { id -> vehicle.any { it.id == id } }
                        }.toSet()
                    } ?: old?.enabled.orEmpty()
                    val id = json.int("t")
                    val state = json.int("s")
                    // If t or s is invalid, the set is left as it is and the pending id is kept.
                    val (assigned, next) = if (id == null || state !in 0..1 || vehicle.none { it.id == id }) {
                        enabled to base?.pending
                    } else {
                        // For example, with {8, 12} enabled, t=10 s=1 removes 8..11, then adds 10,
                        // giving {10, 12}. With s=0 only the given id is removed.
                        val removed = if (state == 1 && id in 8..11) enabled - setOf(8, 9, 10, 11) else enabled
                        val mutuallyExclusive = if (state == 1 && id in 16..18) removed - setOf(16, 17, 18) else removed
                        (if (state == 1) mutuallyExclusive + id else mutuallyExclusive - id) to
                            if (base?.pending == id) null else base?.pending
                    }
                    // The pending id is cleared only when the server answered that same id.
                    VehicleMenuState(assigned, nextRevision, next)
                    }
                }
                // Unlike the protocols above, a null result from these two keeps the current state
                // instead of closing it.
                ClientFamilyProtocol.SCREEN -> ClientFamilyProtocol.receive(current as? FamilyMenuState, json) ?: current
                71 -> ClientCalendarProtocol.receive(current as? CalendarMenuState, json) ?: current
                else -> current
            }
            }
        }

    @Throws(JSONException::class)
    fun action(state: DonorGuiState, id: Int): JSONObject {
        // A second request is refused while one is pending. The only exceptions are a taxi
        // passenger cancel or a driving-school finish, each allowed once while another request
        // waits.
        require(state.pending == null ||
            (state is TaxiPassengerState && id == ClientTaxiProtocol.CANCEL && state.pending != ClientTaxiProtocol.CANCEL) ||
            (state is DrivingSchoolState && id == ClientDrivingSchoolProtocol.FINISH && state.pending != ClientDrivingSchoolProtocol.FINISH)) { "Wait for the current server response" }
        return when (state) {
            is GameMenuState -> {
                require(availableMenu.any { it.id == id }); JSONObject().put("t", id)
            }
            is VehicleMenuState -> {
                require(vehicle.any { it.id == id }); JSONObject().put("t", id)
            }
            is AudioMenuState -> {
                // Allowed ids are an entry slot, 9, or 5/6/7 when mask bits 1/2/4 are set. All are
                // sent as t=2 with the id in "b".
                require(state.entries.any { it.slot == id } || id == 9 ||
                    (id == 5 && state.mask and 1 != 0) || (id == 6 && state.mask and 2 != 0) ||
                    (id == 7 && state.mask and 4 != 0))
                JSONObject().put("t", 2).put("b", id)
            }
            is CasesState -> error("Use a typed CasesAction")
            is RewardsState -> error("Use a typed RewardsAction")
            is WoundState -> ClientWoundProtocol.prepare(state, id).second
            is AdminToolsState -> error("Use a typed AdminToolsAction")
            is PlatesState -> error("Use a typed PlatesAction")
            is TuningState -> error("Use a typed TuningAction")
            is MarketplaceState -> error("Use a typed MarketAction")
            is FamilyMenuState -> error("Use a typed FamilyAction")
            is CalendarMenuState -> ClientCalendarProtocol.claim(state, id)
            is TaxiDriverState, is TaxiPassengerState -> ClientTaxiProtocol.action(state, id)
            is DrivingSchoolState -> ClientDrivingSchoolProtocol.action(state, id)
            is StorageGuiState -> error("Use a typed StorageAction")
            is DinerState -> {
                // Id 1 is the only diner action.
                require(id == 1); ClientDinerProtocol.buy(state)
            }
        }
    }

    @Throws(JSONException::class)
    fun audioTab(state: AudioMenuState, tab: Int): JSONObject {
        // A tab switch is refused while any request is pending and takes only tab 0 or 1.
        require(state.pending == null && tab in 0..1)
        return JSONObject().put("t", 1).put("b", tab)
    }

    /**
     * A null result means nothing is sent when the screen is shown.
     */
    fun opened(state: DonorGuiState): JSONObject? = when (state) {
        is GameMenuState -> JSONObject().put("t", -1).put("i", 0)
        // An empty, idle cases screen requests its list.
        is CasesState -> if (state.cases.isEmpty() && state.pending == null) JSONObject().put("t", 8) else null
        else -> null
    }

    /**
     * Screens without their own case are closed with t=0, and a wound screen throws instead of
     * closing.
     */
    fun closed(state: DonorGuiState): JSONObject = when (state) {
        is GameMenuState -> JSONObject().put("t", -1).put("i", 1)
        is WoundState -> error("R13 wound closes only on the server event")
        is AdminToolsState -> ClientAdminToolsProtocol.closed()
        is CasesState -> ClientCasesProtocol.closed()
        is RewardsState -> ClientRewardsProtocol.closed()
        is PlatesState -> ClientPlatesProtocol.closed()
        is TuningState -> ClientTuningProtocol.closed()
        is MarketplaceState -> ClientMarketplaceProtocol.closed()
        is FamilyMenuState -> ClientFamilyProtocol.closed()
        is CalendarMenuState -> ClientCalendarProtocol.closed()
        is TaxiDriverState, is TaxiPassengerState -> ClientTaxiProtocol.closed()
        is DrivingSchoolState -> JSONObject().put("t", 0)
        is StorageGuiState -> ClientStorageProtocol.closed()
        is DinerState -> ClientDinerProtocol.closed()
        else -> JSONObject().put("t", 0)
    }

    /**
     * Call this after sending action so that the next action sees pending and is refused. It also
     * clears any earlier message and raises the revision so the change shows.
     */
    fun waiting(state: DonorGuiState, id: Int): DonorGuiState = when (state) {
        is GameMenuState -> state.copy(revision = state.revision + 1, pending = id, message = null)
        is VehicleMenuState -> state.copy(revision = state.revision + 1, pending = id, message = null)
        is AudioMenuState -> state.copy(revision = state.revision + 1, pending = id, message = null)
        is CasesState -> error("Use ClientCasesProtocol.prepare")
        is RewardsState -> error("Use ClientRewardsProtocol.prepare")
        is WoundState -> ClientWoundProtocol.prepare(state, id).first
        is AdminToolsState -> error("Use ClientAdminToolsProtocol.prepare")
        is PlatesState -> error("Use ClientPlatesProtocol.prepare")
        is TuningState -> error("Use ClientTuningProtocol.prepare")
        is MarketplaceState -> error("Use ClientMarketplaceProtocol.prepare")
        is FamilyMenuState -> error("Use ClientFamilyProtocol.prepare")
        is CalendarMenuState -> state.copy(pending = id, revision = state.revision + 1, message = null)
        is TaxiDriverState -> state.copy(pending = id, revision = state.revision + 1, message = null)
        is TaxiPassengerState -> state.copy(pending = id, revision = state.revision + 1, message = null)
        is DrivingSchoolState -> state.copy(pending = id, revision = state.revision + 1, message = null)
        is StorageGuiState -> error("Use ClientStorageProtocol.prepare")
        is DinerState -> state.copy(pending = id, revision = state.revision + 1, message = null)
    }

    /**
     * Clears pending, and on the screens that have them also request or action, so the user can
     * retry after seeing the message.
     */
    fun error(state: DonorGuiState, text: String): DonorGuiState = when (state) {
        is GameMenuState -> state.copy(pending = null, message = text)
        is VehicleMenuState -> state.copy(pending = null, message = text)
        is AudioMenuState -> state.copy(pending = null, message = text)
        is CasesState -> state.copy(request = null, pending = null, message = text)
        is RewardsState -> state.copy(request = null, pending = null, message = text)
        is WoundState -> state.copy(pending = null, message = text)
        is AdminToolsState -> state.copy(pending = null, message = text)
        is PlatesState -> state.copy(request = null, pending = null, message = text)
        is TuningState -> state.copy(request = null, pending = null, message = text)
        is MarketplaceState -> state.copy(request = null, pending = null, message = text)
        is FamilyMenuState -> state.copy(request = null, pending = null, message = text)
        is CalendarMenuState -> state.copy(pending = null, message = text)
        is TaxiDriverState -> state.copy(pending = null, message = text)
        is TaxiPassengerState -> state.copy(pending = null, message = text)
        is DrivingSchoolState -> state.copy(pending = null, message = text)
        is StorageGuiState -> state.copy(action = null, pending = null, message = text)
        is DinerState -> state.copy(pending = null, message = text)
    }

    /**
     * If the family protocol returns null, the generic message is used. The driving-school state
     * keeps its pending value and only gets a message, so it cannot be sent again.
     */
    fun timedOut(state: DonorGuiState): DonorGuiState = when (state) {
        is CasesState -> ClientCasesProtocol.timedOut(state)
        is RewardsState -> ClientRewardsProtocol.timedOut(state)
        is WoundState -> ClientWoundProtocol.timedOut(state)
        is AdminToolsState -> ClientAdminToolsProtocol.timedOut(state)
        is PlatesState -> ClientPlatesProtocol.timedOut(state)
        is TuningState -> ClientTuningProtocol.timedOut(state)
        is MarketplaceState -> ClientMarketplaceProtocol.timedOut(state)
        is FamilyMenuState -> ClientFamilyProtocol.timedOut(state)
            ?: error(state, "Ответ сервера не получен. Состояние не изменено; можно повторить.")
        is DrivingSchoolState -> state.copy(
            message = "Ответ сервера задерживается. Повторная оплата и отправка ответа заблокированы."
        )
        is StorageGuiState -> ClientStorageProtocol.timedOut(state)
        else -> error(state, "Ответ сервера не получен. Состояние не изменено; можно повторить.")
    }

    /**
     * Returns null both for a missing key and for a value that is not a whole number.
     */
    internal fun JSONObject.int(key: String): Int? = asInt(opt(key))
    private fun JSONArray.intAt(index: Int): Int? = asInt(opt(index))
    /**
     * Accepts only finite whole numbers within Int range: 3.0 gives 3, while 3.5, "3" and 1e10
     * give null, because 1e10 saturates in toInt and no longer equals itself.
     */
    private fun asInt(value: Any?): Int? {
        val number = value as? Number ?: return null
        val d = number.toDouble()
        return number.takeIf { d.isFinite() && d == it.toInt().toDouble() }?.toInt()
    }
    /**
     * Colour codes are stripped first, then branding is applied and control characters other than
     * newline are dropped. The cut to max comes last, so it counts only the characters that
     * remain.
     */
    internal fun clean(text: String, max: Int = 200): String =
        ClientBranding.text(NativeDialogContent.stripColors(text)).filter { it >= ' ' || it == '\n' }.take(max)
}
