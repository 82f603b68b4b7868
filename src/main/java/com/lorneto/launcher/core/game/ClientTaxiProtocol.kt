/*
 * Turns taxi JSON from the server into DonorGuiState values and builds the JSON replies. Screen 16
 * produces a TaxiDriverState; any other screen produces a TaxiPassengerState whose prices,
 * position and funds are read from the message. Each accepted update raises the revision by one
 * from the current state. select changes the passenger's local choices, and action then turns them
 * into an order, cancel or destination request; closed builds the message sent when the screen
 * closes.
 */
package com.lorneto.launcher.core.game

import kotlin.math.abs
import com.lorneto.launcher.core.game.ClientDonorGuiProtocol.int
import org.json.JSONObject

object ClientTaxiProtocol {
    const val ORDER = 0
    const val CANCEL = 1
    const val DESTINATION = 2

    fun receive(current: DonorGuiState?, screen: Int, json: JSONObject): DonorGuiState? {
        // A state counts as previous only if it belongs to this screen; fallback keeps a state
        // from another screen, so rejected messages clear this screen's state but leave another
        // screen's state untouched.
        val previous = current?.takeIf { it.screen == screen }
        val fallback = current?.takeIf { it.screen != screen }
        val operation = json.int("o")
        // Operation 0 is accepted only on the driver screen with t == 1.
        if (operation == 0 && screen != 16) return fallback
        if (operation == 0 && json.int("t") != 1) return fallback
        val color = json.int("c")
        if (
            color == 1 &&
            !json.has("pl") &&
            !json.has("p") &&
            json.int("t") != 2
        ) {
            return fallback
        }
        // Every operation except 1 needs an existing state for this screen to update.
        if (operation != 1 && previous == null) return current
        // A current revision of 4 gives 5, and no current state gives 1.
        val revision = (current?.revision ?: 0) + 1
        if (screen == 16) {
            // Operation 1 starts a driver with unknown stats; otherwise the previous state must
            // already be a driver state.
            val driver = if (operation == 1) {
                TaxiDriverState(rating = null, completed = null, income = null)
            } else previous as? TaxiDriverState
                ?: return current
            return when (json.int("t")) {
                1 -> {
                    // String start and end fields mean an order offer, and its price must be
                    // within 0..1,000,000; any other t == 1 message updates the stats instead.
                    if (json.opt("s") is String && json.opt("e") is String) {
                        val price = json.int("m")
                            ?.takeIf { it in 0..1_000_000 } ?: return current
                        // A new order also clears the two trailing state fields.
                        driver.copy(
                            driver.rating,
                            driver.completed,
                            driver.income,
                            TaxiDriverOrder(
                                start = text(json, "s"),
                                end = text(json, "e"),
                                distance = text(json, "d"),
                                duration = text(json, "ti"),
                                price = price,
                                type = text(json, "ty"),
                            ),
                            revision,
                            null,
                            null,
                        )
                    } else {
                        // Invalid values keep the old stat: a rating of 5.5 or a negative count
                        // leaves the earlier value in place.
                        driver.copy(
                            rating = (json.opt("r") as? Number)?.toDouble()
                                ?.takeIf { it.isFinite() && it in 0.0..5.0 } ?: driver.rating,
                            completed = json.int("n")?.takeIf { it >= 0 }
                                ?: driver.completed,
                            income = json.int("m")?.takeIf { it >= 0 }
                                ?: driver.income,
                            revision = revision,
                        )
                    }
                }
                else -> current
            }
        }
        // Operation 1 drops the earlier passenger choices and driver, so company, rate and payment
        // fall back to 0.
        val base = if (operation == 1) null else previous as? TaxiPassengerState
        val rawPrices = json.optJSONArray("p") ?: return current
        // Exactly 9 whole-number prices are needed; 12.5 is rejected because its Int value 12
        // compares unequal.
        if (rawPrices.length() != 9) return current
        val prices = List(9) { index ->
            val number = rawPrices.opt(index) as? Number ?: return current
            val value = number.toInt()
            if (number.toDouble() != value.toDouble() || value !in 0..1_000_000) return current
            value
        }
        val destination = json.opt("pl") as? String ?: return current
        val x = (json.opt("x") as? Number)?.toDouble()?.takeIf(Double::isFinite) ?: return current
        val y = (json.opt("y") as? Number)?.toDouble()?.takeIf(Double::isFinite) ?: return current
        if (abs(x) > 10_000 || abs(y) > 10_000) return current
        val name = json.opt("n") as? String
        // Driver details are taken only from operation 2 with a non-blank name; otherwise the
        // earlier driver is kept.
        val driver = if (operation == 2 && !name.isNullOrBlank()) TaxiDriverInfo(
            name = ClientDonorGuiProtocol.clean(name, 24),
            phone = text(json, "ph"),
            car = text(json, "car"),
        ) else base?.driver
        return TaxiPassengerState(
            destination = ClientDonorGuiProtocol.clean(destination, 100),
            x = x,
            y = y,
            prices = prices,
            cash = json.int("m")?.takeIf { it >= 0 },
            bank = json.int("ca")?.takeIf { it >= 0 },
            company = driver?.let { json.int("c")?.takeIf { it in 0..2 } }
                ?: base?.company ?: 0,
            rate = base?.rate ?: 0,
            payment = base?.payment ?: 0,
            driver = driver,
            revision = revision,
        )
    }

    /**
     * Choices can change only while nothing is pending and no driver is assigned; company and rate
     * accept 0..2, payment 0..1.
     */
    fun select(state: TaxiPassengerState, option: TaxiOption, value: Int): TaxiPassengerState {
        require(state.pending == null && state.driver == null)
        return when (option) {
            TaxiOption.COMPANY -> value.also { require(it in 0..2) }
                .let { state.copy(company = it) }
            TaxiOption.RATE -> value.also { require(it in 0..2) }
                .let { state.copy(rate = it) }
            TaxiOption.PAYMENT -> value.also { require(it in 0..1) }
                .let { state.copy(payment = it) }
        }
    }

    fun action(state: DonorGuiState, id: Int): JSONObject {
        // While a request is pending, the only action allowed is a passenger cancel, and only if
        // the pending request is not already a cancel.
        require(state.pending == null || state is TaxiPassengerState && id == CANCEL && state.pending != CANCEL)
        return when (state) {
            is TaxiDriverState -> {
                require(id in 0..2)
                // Action 2 needs an order whose price is above zero.
                require(id != 2 || state.order != null && state.order.price > 0)
                JSONObject().put("t", 0).put("b", id)
            }
            is TaxiPassengerState -> when (id) {
                ORDER -> {
                    require(state.driver == null)
                    // Prices form a 3x3 grid indexed as company * 3 + rate, so company 2 with rate
                    // 1 picks index 7. Payment 0 is checked against cash, and any other value
                    // against bank.
                    val price = state.prices.getOrNull(state.company * 3 + state.rate).orZero()
                    val available = if (state.payment == 0) state.cash else state.bank
                    require(price > 0 && available != null && available >= price)
                    JSONObject().put("t", 0).put("c", state.company).put("r", state.rate)
                        .put("p", state.payment).put("x", state.x).put("y", state.y)
                        .put("ma", price).put("co", "")
                }
                CANCEL -> JSONObject().put("t", 1)
                DESTINATION -> {
                    require(state.driver == null)
                    JSONObject().put("t", 2)
                }
                else -> error("Unknown R13 taxi action")
            }
            else -> error("Not a taxi screen")
        }
    }

    fun closed(): JSONObject = JSONObject().put("t", -1)

    /**
     * A missing or non-string value becomes an empty string before cleaning to at most 100
     * characters.
     */
    private fun text(json: JSONObject, key: String): String =
        ClientDonorGuiProtocol.clean(json.opt(key) as? String ?: "", 100)

    private fun Int?.orZero(): Int = this ?: 0
}
