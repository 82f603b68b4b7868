/*
 * Maps server JSON onto wound-screen state and builds outgoing requests: receive clears, keeps or
 * replaces the prior state, prepare marks a request pending with a bumped revision, and timedOut
 * changes only the message.
 */
package com.lorneto.launcher.core.game

import com.lorneto.launcher.core.game.ClientDonorGuiProtocol.int
import org.json.JSONObject

object ClientWoundProtocol {
    fun receive(previous: WoundState?, json: JSONObject): WoundState? {
        if (json.int("o") == 0 || json.int("c") == 1 || (json.int("t") == 2 && json.int("o") != 1)) return null
        if (json.int("o") != 1) return previous
        // Any invalid field keeps the previous state rather than building a partial one.
        val id = json.int("id")?.takeIf { it in 0..<ClientTabProtocol.MAX_PLAYERS } ?: return previous
        val name = (json.opt("p") as? String)?.let { ClientDonorGuiProtocol.clean(it, 24) } ?: return previous
        val hide = json.int("h")?.takeIf { it in 0..1 }?.let { it == 1 } ?: return previous
        return WoundState(name, id, hide, revision = (previous?.revision ?: 0) + 1)
    }

    fun prepare(state: WoundState, id: Int): Pair<WoundState, JSONObject> {
        // Only one request may be pending at a time, and id must be 1 or 2.
        require(state.pending == null && id in 1..2)
        return state.copy(pending = id, revision = state.revision + 1, message = "Ожидаем ответ сервера…") to JSONObject().put("t", id)
    }

    fun timedOut(state: WoundState) = state.copy(message = "Ответ сервера задерживается. Ожидаем обновление состояния ранения.")
}
