/*
 * Turns server JSON messages for an admin tools panel into AdminToolsState snapshots and builds
 * the packets for user actions. receive checks each incoming message and keeps the previous state
 * when any field is malformed. It returns null when the panel closes. prepare checks an action
 * against the current page and pending marker, then returns a pending copy of the state together
 * with the packet. A pending marker blocks further actions until a matching reply clears it.
 */
package com.lorneto.launcher.core.game

import org.json.JSONArray
import org.json.JSONObject

object ClientAdminToolsProtocol {
    /**
     * prepare rejects any PlayerButton id missing from this map; linkedMapOf keeps the labels in
     * insertion order 1..11.
     */
    val playerButtons = linkedMapOf(
        1 to "Обновить", 2 to "Предыдущий", 3 to "Кик", 4 to "Мут", 5 to "Тюрьма",
        6 to "Предупреждение", 7 to "Подброс", 8 to "Бан", 9 to "Следующий",
        10 to "Статистика", 11 to "Админ-форма",
    )

    fun receive(previous: AdminToolsState?, j: JSONObject): AdminToolsState? {
        // An "o" of 0 or a "c" of 1 closes the panel, while a missing or non-integer "t" keeps the
        // state as it is.
        if (j.int("o") == 0) return null
        if (j.int("c") == 1) return null
        val type = j.int("t") ?: return previous
        val opening = j.int("o") == 1
        // Without existing state, only an opening message (o == 1) can create one.
        if (previous == null && !opening) return null
        // Used only when a new state is returned, e.g. previous revision 4 gives 5, and no
        // previous state gives 1.
        val revision = (previous?.revision ?: 0) + 1
        when (type) {
            1 -> {
                val id = j.int("id")?.takeIf { it in 0 until ClientTabProtocol.MAX_PLAYERS } ?: return previous
                val name = j.opt("pn") as? String
                    ?: return previous
                val cleanedName = clean(name, 24)?.takeIf { it.isNotBlank() }
                    ?: return previous
                val list = j.optJSONArray("pi") ?: return previous
                // Each row must also have a distinct "p" in 1..9, so at most 9 rows can pass and a
                // 10th row always fails seen.add.
                if (list.length() !in 1..16) return previous
                val info = mutableListOf<AdminPlayerInfo>(); val seen = mutableSetOf<Int>()
                for (i in 0 until list.length()) {
                    val row = list.optJSONObject(i) ?: return previous
                    val viewId = row.int("p")?.takeIf { it in 1..9 && seen.add(it) } ?: return previous
                    val rawInfo = row.opt("n") as? String
                        ?: return previous
                    val infoText = clean(rawInfo, 64)?.takeIf { it.isNotBlank() }
                        ?: return previous
                    val versionText = row.int("v") ?: return previous
                    info += AdminPlayerInfo(viewId, infoText, versionText)
                }
                return AdminToolsState(1, id, cleanedName, info, revision = revision)
            }
            2 -> {
                val old = previous ?: return previous
                // Accepted only while a PlayerButton 3..8 is pending, and every template must
                // belong to that button's set, e.g. pending 7 admits only ids 16 and 17.
                if (old.playerId == null || old.pending !in 3..8) return previous
                val rawTitle = j.opt("bn") as? String
                    ?: return previous
                val title = clean(rawTitle, 64) ?: return previous
                val list = parseTemplates(j.optJSONArray("bt")) ?: return previous
                if (list.any { it.id !in templateIds(old.pending!!) }) return previous
                // Clearing pending unlocks further actions on the template page.
                return old.copy(page = 2, templates = list, title = title, revision = revision,
                    pending = null, message = null)
            }
            3 -> {
                // A report page is built only from an opening message, with the nickname cut to 24
                // and the report to 1000 by clean.
                if (!opening) return previous
                return AdminToolsState(3, nickname = clean(j.opt("pn") as? String
                    ?: return previous, 24) ?: return previous,
                    report = clean(j.opt("tr") as? String
                        ?: return previous, 1000) ?: return previous,
                    revision = revision, message = "Ответ через этот интерфейс пока недоступен.")
            }
            // A non-opening type 6 message falls through to return previous.
            6 -> if (opening) return AdminToolsState(6, revision = revision)
            8 -> {
                // A template list is accepted only on page 6, which the Templates action requires.
                if (previous?.page != 6) return previous
                return previous.copy(page = 8, templates = parseTemplates(j.optJSONArray("bt")) ?: return previous,
                    revision = revision, pending = null, message = "Шаблоны доступны для просмотра.")
            }
        }
        return previous
    }

    fun prepare(s: AdminToolsState, action: AdminToolsAction): Pair<AdminToolsState, JSONObject> {
        val packet = when (action) {
            is AdminToolsAction.PlayerButton -> {
                require(s.playerId != null && action.id in playerButtons)
                require(s.page == 1 || action.id == 1)
                // While any reply is pending, only refresh (1) may be sent, and only when the
                // pending action is not itself a refresh.
                require(s.pending == null || (action.id == 1 && s.pending != 1))
                JSONObject().put("t", 1).put("b", action.id)
            }
            is AdminToolsAction.ApplyTemplate -> {
                require(s.page == 2 && s.pending == null && s.playerId == action.target &&
                    s.templates.any { it.id == action.id } && validTemplate(action.id))
                JSONObject().put("t", 2).put("bi", action.id)
            }
            AdminToolsAction.Templates -> {
                require(s.page == 6 && s.pending == null)
                JSONObject().put("t", 6).put("bi", 0)
            }
        }
        // The button id, 1000 plus the template id, or 600 marks which reply is awaited; values of
        // 1000 or more never fall in 3..8, so type 2 replies are ignored after a template is
        // applied.
        return s.copy(pending = when (action) {
            is AdminToolsAction.PlayerButton -> action.id
            is AdminToolsAction.ApplyTemplate -> 1000 + action.id
            else -> 600
        }, revision = s.revision + 1, message = "Ожидаем ответ сервера…") to packet
    }

    fun closed() = JSONObject().put("c", 1)

    /**
     * pending stays set, so a repeated action is still rejected by prepare.
     */
    fun timedOut(s: AdminToolsState) = s.copy(
        message = "Ответ задерживается. Проверьте сообщения сервера или обновите данные. Повторное действие заблокировано.",
    )

    /**
     * Union of every set that templateIds can return.
     */
    private fun validTemplate(id: Int) = id in setOf(1, 2, 16, 17) || id in 18..30 ||
        id in 50..60 || id in 80..89 || id in 100..107

    private fun templateIds(button: Int) = when (button) {
        3 -> setOf(1, 2); 7 -> setOf(16, 17); 8 -> (18..30).toSet(); 4 -> (50..60).toSet()
        5 -> (80..89).toSet(); 6 -> (100..107).toSet(); else -> emptySet()
    }

    private fun parseTemplates(array: JSONArray?): List<AdminTemplate>? {
        // One bad row rejects the whole list; ids must be non-negative and unique, and an optional
        // "br" must be in 0..10000.
        if (array == null || array.length() > 100) return null
        val templates = mutableListOf<AdminTemplate>(); val ids = mutableSetOf<Int>()
        for (i in 0 until array.length()) {
            val row = array.optJSONObject(i) ?: return null
            val id = row.int("bi")?.takeIf { it >= 0 && ids.add(it) } ?: return null
            val buttonName = row.opt("bn") as? String
                ?: return null
            val name = clean(buttonName, 120)?.takeIf { it.isNotBlank() }
                ?: return null
            val rawEffect = row.opt("be") as? String
                ?: return null
            val effect = clean(rawEffect, 256) ?: return null
            val reason = if (row.has("br")) {
                row.int("br")?.takeIf { it in 0..10000 } ?: return null
            } else null
            templates += AdminTemplate(id, name, effect, reason)
        }
        return templates
    }

    // Yields the value only when it is a number exactly representable as an Int.
    private fun JSONObject.int(name: String) = (opt(name) as? Number)
        ?.let { number -> number.toInt().takeIf { it.toDouble() == number.toDouble() } }

    /**
     * A null result from clean makes the caller reject the field.
     */
    private fun clean(value: String, max: Int) = ClientDonorGuiProtocol.clean(value, max)
}
