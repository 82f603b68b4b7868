/*
 * Turns the server's tab-list data into a sorted list of TabPlayer and merges it into a
 * TabGuiState. snapshot checks that the id, level and ping arrays line up, that the ids are unique
 * and in range, and that the pipe-separated windows-1251 name block is well formed; any failure
 * yields null. receive then decides by message type whether the list may start a new state or only
 * refresh an existing one.
 */
package com.lorneto.launcher.core.game

import java.nio.charset.Charset

object ClientTabProtocol {
    const val MAX_PLAYERS = 1504

    fun snapshot(
        ids: IntArray,
        names: ByteArray,
        levels: IntArray,
        pings: IntArray,
    ): List<TabPlayer>? {
        if (
            ids.size > MAX_PLAYERS ||
            levels.size != ids.size ||
            pings.size != ids.size ||
            // Room for a 24-byte nickname plus a separator per player.
            names.size > MAX_PLAYERS * 25
        ) {
            return null
        }
        // The special case is needed because splitting an empty string yields one empty element,
        // which would fail the count check below.
        if (ids.isEmpty()) return if (names.isEmpty()) emptyList() else null
        val nicknames = String(names, charset).split('|')
        // Ids must be unique and within 0..1503; each nickname must be 1 to 24 characters with no
        // control characters. The nickname count must equal the id count, so a trailing separator
        // makes the whole snapshot null.
        if (nicknames.size != ids.size || ids.any { it !in 0 until MAX_PLAYERS } || ids.toSet().size != ids.size ||
            nicknames.any { it.length !in 1..24 || it.any(Char::isISOControl) }
        ) {
            return null
        }
        // A negative level or ping becomes null. For example, ids [7, 2] come back ordered as
        // player 2, then player 7.
        return ids.indices.map { index ->
            TabPlayer(
                id = ids[index],
                nickname = nicknames[index],
                level = levels[index].takeIf { it >= 0 },
                ping = pings[index].takeIf { it >= 0 },
            )
        }.sortedBy(TabPlayer::id)
    }

    /**
     * Type 0 may create a fresh state, type 1 only refreshes an existing one (null stays null),
     * and any other type leaves the state as it is.
     */
    fun receive(current: TabGuiState?, players: List<TabPlayer>, type: Int): TabGuiState? = when (type) {
        0 -> (current ?: TabGuiState()).copy(players = players, loading = false, message = null)
        1 -> current?.copy(players = players, loading = false, message = null)
        else -> current
    }

    fun isCommand(text: String): Boolean = text.trim().equals("/tab", ignoreCase = true)

    fun serverSlots(value: Int): Int? = value.takeIf { it in 1..65535 }
    private val charset: Charset = Charset.forName("windows-1251")
}
