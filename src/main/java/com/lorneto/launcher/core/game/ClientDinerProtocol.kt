/*
 * Tracks a diner screen's cash and satiety from server JSON and builds purchase requests from a
 * product selection. receive produces the next DinerState from each server message. select toggles
 * products in a bitmask and total prices that mask. buy turns the mask into a request only when
 * nothing is pending and the cash covers the total.
 */
package com.lorneto.launcher.core.game

import com.lorneto.launcher.core.game.ClientDonorGuiProtocol.int
import org.json.JSONObject

object ClientDinerProtocol {
    const val BUY = 1

    val products = listOf(
        DinerProduct("Хот-дог", 120, 5),
        DinerProduct("Чебурек", 230, 10),
        DinerProduct("Пирожок", 320, 15),
        DinerProduct("Сосиска в тесте", 580, 20),
        DinerProduct("Кофе", 80, 3),
        DinerProduct("Чай", 30, 2)
    )

    fun receive(current: DinerState?, json: JSONObject): DinerState? {
        // A c of 1 or an o of 0 clears the state; any o other than 1 leaves the current state
        // unchanged.
        if (json.int("c") == 1) return null
        when (json.int("o")) {
            0 -> return null
            1 -> Unit
            else -> return current
        }
        val cash = json.int("m")
            ?.takeIf { it >= 0 } ?: return current
        // An out-of-range satiety becomes null instead of rejecting the message.
        val satiety = json.int("satiety")
            ?.takeIf { it in 0..100 }
        // The state is built new rather than copied, so only cash, satiety and revision carry
        // over; revision starts at 1 when there was no state.
        return DinerState(
            cash = cash,
            satiety = satiety,
            revision = (current?.revision ?: 0) + 1
        )
    }

    // The selection is a bitmask with one bit per product index.
    fun select(state: DinerState, index: Int): DinerState {
        require(state.pending == null && index in products.indices)
        // Selecting index 2 twice from mask 0 gives 4, then 0 again.
        return state.copy(selected = state.selected xor (1 shl index))
    }

    fun total(state: DinerState): Int = products.withIndex().sumOf { (index, product) ->
        if ((state.selected and (1 shl index)) != 0) product.price else 0
    }

    fun buy(state: DinerState): JSONObject {
        // The range 1..63 means at least one product and no bit past index 5; mask 5 selects
        // indices 0 and 2 and totals 120 + 320 = 440.
        require(
            state.pending == null &&
                state.selected in 1..63 &&
                state.cash >= total(state)
        )
        return JSONObject().put("t", BUY).put("r", state.selected)
    }

    fun closed(): JSONObject = JSONObject().put("t", 0)
}
