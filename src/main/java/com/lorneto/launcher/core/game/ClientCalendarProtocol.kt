/*
 * Turns server JSON packets into successive CalendarMenuState values and builds the outgoing claim
 * and close packets. receive returns null when the menu closes and keeps the previous state for
 * empty or malformed packets. Otherwise it merges counters and the day and bonus slot lists,
 * raising revision on every accepted packet. A claim is sent only for a slot in state 2 while
 * nothing is pending, and a later list update for that slot's kind clears pending.
 */
package com.lorneto.launcher.core.game

import org.json.JSONArray
import org.json.JSONException
import com.lorneto.launcher.core.game.ClientDonorGuiProtocol.int
import org.json.JSONObject

internal object ClientCalendarProtocol {
    // Claim keys at or above this value address bonus slots instead of days.
    const val BONUS_OFFSET = 1000

    fun receive(
        previous: CalendarMenuState?,
        json: JSONObject,
    ): CalendarMenuState? {
        // A "c" of 1 or an "o" of 0 closes the menu, so the caller gets null.
        if (json.int("c") == 1 || json.int("o") == 0) {
            return null
        }
        val opening = json.int("o") == 1
        // An opening packet with no counters and no lists is ignored and the previous state is
        // kept.
        if (opening && listOf("d", "tp", "lv").none { json.int(it) != null } &&
            !json.has("ml") && !json.has("bl")
        ) {
            return previous
        }
        // Opening starts fresh, carrying over only the revision count; an update without an
        // existing menu yields null.
        val base = if (opening) {
            CalendarMenuState(
                daysLeft = json.int("d")?.coerceAtLeast(0),
                playSecondsLeft = json.int("tp")?.coerceAtLeast(0),
                level = json.int("lv")?.coerceAtLeast(0),
                revision = (previous?.revision ?: 0) + 1,
            )
        } else {
            previous ?: return null
        }
        // A present counter that is not a non-negative int rejects the whole packet.
        listOf("d", "tp", "lv").forEach { key ->
            if (json.has(key) && ((json.int(key)
                    ?: -1) < 0)
            ) return previous
        }
        // Days allow up to 42 slots in 0..3 and bonuses up to 5 slots in 0..4; a malformed list
        // rejects the packet.
        val days = if (json.has("ml")) states(json.optJSONArray("ml"), 42, 3)
            ?: return previous
        else base.days
        val bonuses = if (json.has("bl")) states(json.optJSONArray("bl"), 5, 4)
            ?: return previous
        else base.bonuses
        // Pending resolves only when its own list arrives; e.g. pending 1002 waits for "bl" and
        // counts as received if bonuses[2] is 4.
        val claimWasInFlight = base.pending != null &&
            ((base.pending < BONUS_OFFSET && json.has("ml")) || (base.pending >= BONUS_OFFSET && json.has("bl")))
        val claimReceived = claimWasInFlight &&
            when {
                base.pending < BONUS_OFFSET -> days.getOrNull(base.pending) == 3
                else -> bonuses.getOrNull(base.pending - BONUS_OFFSET) == 4
            }
        return base.copy(
            daysLeft = json.int("d") ?: base.daysLeft,
            playSecondsLeft = json.int("tp") ?: base.playSecondsLeft,
            level = json.int("lv") ?: base.level,
            days = days,
            bonuses = bonuses,
            revision = base.revision + 1,
            pending = if (claimWasInFlight) null else base.pending,
            message = when {
                claimReceived -> "Сервер подтвердил выдачу награды на склад."
                claimWasInFlight -> "Сервер обновил доступность награды."
                else -> base.message
            },
            timerRevision = if (opening || json.has("tp")) {
                (previous?.timerRevision ?: 0) + 1
            } else {
                base.timerRevision
            },
        )
    }

    @Throws(JSONException::class)
    fun claim(state: CalendarMenuState, key: Int): JSONObject {
        // For example, key 1003 requires bonuses[3] to be 2 and sends l=2, id=3.
        require(state.pending == null)
        val bonus = key >= BONUS_OFFSET
        val id = key - if (bonus) BONUS_OFFSET else 0
        require(id >= 0 && (if (bonus) state.bonuses else state.days).getOrNull(id) == 2)
        return JSONObject().put("t", 2).put("l", if (bonus) 2 else 1).put("id", id)
    }

    @Throws(JSONException::class)
    fun closed(): JSONObject = JSONObject().put("t", 1).put("b", 2)

    // Parses a list of integral slot states in 0..maxState; null if anything is malformed.
    private fun states(array: JSONArray?, max: Int, maxState: Int): List<Int>? {
        if (array == null || array.length() > max) return null
        return List(array.length()) { index ->
            val number = array.opt(index) as? Number ?: return null
            val value = number.toInt()
            // Rejects fractional values such as 2.5, which toInt alone would accept as 2.
            if (number.toDouble() != value.toDouble() || value !in 0..maxState) return null
            value
        }
    }
}
