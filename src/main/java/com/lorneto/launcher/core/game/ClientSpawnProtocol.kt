/*
 * Turns incoming spawn-menu JSON into a SpawnGuiState and builds the reply that carries the chosen
 * id. selection requires a non-pending state whose selected id is among the offered choices.
 */
package com.lorneto.launcher.core.game

import org.json.JSONArray
import org.json.JSONObject

object ClientSpawnProtocol {
    const val SCREEN = 50
    private val titles = mapOf(
        1 to "Вокзал", 4 to "Мой дом", 0 to "Организация",
        2 to "Последнее место", 6 to "Дом семьи",
    )

    fun receive(current: SpawnGuiState?, json: JSONObject): SpawnGuiState? {
        // c=1 or an explicit o=0 clears the menu. Without m, only o=1 with no current state builds
        // a new menu; otherwise the state is returned unchanged.
        if (json.optInt("c") == 1 || (json.has("o") && json.optInt("o") == 0)) return null
        if (!json.has("m") && !(json.optInt("o") == 1 && current == null)) return current
        val offered = when (val raw = json.opt("m")) {
            is JSONArray -> raw; is String -> runCatching { JSONArray(raw) }.getOrNull(); else -> null
        }
        // Reads at most 64 entries, taking an entry's first element or its id field, and keeps
        // known ids not yet seen, so [4,"4",9,1] gives [4,1].
        val ids = buildList {
            for (i in 0 until minOf(offered?.length() ?: 0, 64)) {
                val value = when (val item = offered?.opt(i)) {
                    is JSONArray -> item.opt(0)
                    is JSONObject -> item.opt("id")
                    else -> item
                }
                value?.toString()?.toIntOrNull()?.takeIf { it in titles && it !in this }?.let(::add)
            }
        }
        val fallback = ids.isEmpty()
        val choices = (ids.ifEmpty { listOf(1) }).map { SpawnChoice(it, titles.getValue(it)) }
        // Keeps an earlier selection if it is still offered; otherwise it picks the first choice.
        val selected = current?.selected?.takeIf { id -> choices.any { it.id == id } } ?: choices.first().id
        return SpawnGuiState(choices, selected, revision = current?.revision?.plus(1) ?: 1,
            message = if (fallback) "Список мест не получен. Можно попробовать появиться на вокзале." else null,
            usedStationFallback = fallback)
    }

    fun selection(state: SpawnGuiState): JSONObject {
        val id = state.selected
        require(!state.pending && id != null && state.choices.any { it.id == id })
        return JSONObject().put("t", id)
    }

    /**
     * True only when there is no auth screen or a pending non-registration one, and no spawn menu
     * or a pending one.
     */
    fun canFinishOnNativeSpawn(auth: AuthGuiState?, spawn: SpawnGuiState?): Boolean =
        (auth == null || (!auth.registration && auth.pending)) &&
            (spawn == null || spawn.pending)
}
