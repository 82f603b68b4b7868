/*
 * Checks licence plate numbers against a fixed pattern for each of four countries, builds request
 * packets, and folds server JSON packets into an immutable PlatesState. prepare is called before
 * sending. It records the action as request and its packet type as pending, and it refuses to run
 * while anything is pending. receive clears pending on a matching result or a reported failure.
 * timedOut either unlocks the state or, for pending types 2 and 3, locks it with outcomeUnknown.
 * Every accepted change increments revision.
 */
package com.lorneto.launcher.core.game

import com.lorneto.launcher.core.game.ClientDonorGuiProtocol.int
import org.json.JSONObject

internal object ClientPlatesProtocol {
    val countries = listOf("RUS", "UA", "BY", "KZ")
    val formats = listOf("a000aa · 777", "AA 0000 AA", "0000 AA-0", "000aaa · 08")

    /**
     * The plate is case-normalized and must match the whole pattern. For example, "a123bc" passes
     * for country 0. Region must be one to three digits with a value of 1..999, so "777" passes
     * and "000" fails.
     */
    fun valid(country: Int, plate: String, region: String): Boolean {
        if (country !in countries.indices) return false
        val expression = when (country) {
            0 -> "[abcehkmoptxy][0-9]{3}[abcehkmoptxy]{2}"
            1 -> "[ABCEHKMOPTXY]{2} [0-9]{4} [ABCEHKMOPTXY]{2}"
            2 -> "[0-9]{4} [ABCEHKMOPTXY]{2}-[0-9]"
            else -> "[0-9]{3}[abcehkmoptxy]{3}"
        }
        val normalized = if (country == 0 || country == 3) plate.lowercase() else plate.uppercase()
        if (!normalized.matches(Regex(expression))) return false
        // UA and BY plates carry no separate region code
        if (country in 1..2) return true
        return region.length in 1..3 && region.all { it in '0'..'9' } && (region.toIntOrNull() ?: 0) in 1..999
    }

    /**
     * A packet with c=1 or o=0 drops the state to null. A packet with o=1 starts a fresh state,
     * unless type 2 or 3 is still pending; then the old state is kept and flagged outcomeUnknown.
     */
    fun receive(previous: PlatesState?, j: JSONObject): PlatesState? { return when {
        j.int("c") == 1 -> null
        j.int("o") == 0 -> null
        j.int("o") == 1 -> {
            val mode = j.int("t")?.takeIf { it in 0..1 } ?: return previous
            if (previous?.pending in setOf(2, 3)) previous?.copy(outcomeUnknown = true, message = "Ожидается результат предыдущей операции.")
            else PlatesState(mode == 1, tariffVerified = j.int("pv") == 1, revision = (previous?.revision ?: 0) + 1)
        }
        // Every branch below needs an existing state, so without one these packets yield null.
        previous == null -> null
        j.int("t") == 0 -> {
            val price = j.int("p")?.takeIf { it >= 0 }
            val repeat = j.int("pr")?.takeIf { it >= 0 }
            // If either price is missing or negative, the whole packet is ignored.
            if (price == null || repeat == null) return previous
            previous.copy(
                generationPrice = price,
                purchasePrice = repeat,
                tariffVerified = previous.tariffVerified || j.int("pv") == 1,
                revision = previous.revision + 1,
            )
        }
        j.int("t") == 1 -> {
            val message = (j.opt("h") as? String)?.let { ClientDonorGuiProtocol.clean(it, 200) }
                ?: return previous
            // Only a message with s=0 whose a equals the pending type counts as a failure and
            // unlocks the state. Other messages keep pending as it is.
            val failed = previous.pending != null &&
                j.int("a") == previous.pending &&
                j.int("s") == 0
            previous.copy(
                pending = if (failed) null else previous.pending,
                request = if (failed) null else previous.request,
                outcomeUnknown = !failed && previous.outcomeUnknown,
                message = message,
                revision = previous.revision + 1,
            )
        }
        j.int("t") == 2 -> {
            if (previous.pending !in setOf(1, 2, 4)) return previous
            val plate = j.opt("p") as? String
                ?: return if (previous.pending == 2) previous.copy(request = null, pending = null, outcomeUnknown = false, message = "Сервер не выдал новый номер.", revision = previous.revision + 1) else previous
            // nt is 1-based, so nt=1 maps to index 0. When nt is missing, the current country is
            // kept.
            val country = ((j.int("nt") ?: previous.country + 1) - 1)
                .takeIf { it in countries.indices } ?: return previous
            // A plate for a different country than the one requested is dropped.
            if (previous.request is PlatesAction.Country && country != previous.request.id) return previous
            val region = j.opt("r") as? String ?: ""
            if (!valid(country, plate, region)) return previous
            previous.copy(request = null, pending = null, outcomeUnknown = false, country = country, plate = plate, region = region, message = null, revision = previous.revision + 1)
        }
        j.int("t") == 3 -> {
            // A purchase is confirmed only if the reply echoes the sent plate and nt and, for
            // countries 0 and 3, the region.
            if (previous.pending != 3 || j.opt("p") != previous.plate ||
                (j.int("nt") ?: previous.country + 1) != previous.country + 1 ||
                (previous.country in setOf(0, 3) && j.opt("r") != previous.region)
            ) return previous
            previous.copy(
                request = null,
                pending = null,
                purchased = true,
                outcomeUnknown = false,
                message = ClientDonorGuiProtocol.clean(j.opt("h") as? String ?: "Номер добавлен в инвентарь.", 200),
                revision = previous.revision + 1,
            )
        }
        else -> previous
    } }

    fun prepare(s: PlatesState, a: PlatesAction): Pair<PlatesState, JSONObject> {
        // Only one request can be in flight. No actions are allowed after a purchase or while the
        // outcome is unknown.
        require(s.pending == null && !s.outcomeUnknown && !s.purchased)
        val packet = when (a) {
            is PlatesAction.Country -> {
                require(a.id in countries.indices)
                JSONObject().put("t", 1).put("c", a.id)
            }
            PlatesAction.Generate -> {
                // Generation in donate mode also needs tariffVerified.
                require(s.generationPrice != null && (!s.donate || s.tariffVerified))
                JSONObject().put("t", 2)
            }
            is PlatesAction.Edit -> {
                require(valid(s.country, a.plate, a.region))
                JSONObject().put("t", 4).put("c", s.country)
                    .put("p", if (s.country == 0 || s.country == 3) a.plate.lowercase() else a.plate.uppercase())
                    .put("r", a.region)
            }
            PlatesAction.Buy -> {
                require(s.purchasePrice != null && valid(s.country, s.plate, s.region))
                JSONObject().put("t", 3).put("p", s.plate).put("r", s.region).put("nt", s.country + 1)
            }
        }
        // pending stores the packet type, for example 4 for Edit and 3 for Buy. receive compares
        // replies against it.
        return s.copy(
            request = a,
            country = (a as? PlatesAction.Country)?.id ?: s.country,
            message = null,
            pending = packet.getInt("t"),
            revision = s.revision + 1,
        ) to packet
    }

    /**
     * For types 2 and 3, state stays locked until the server answers. For other types, the request
     * is cleared so it can be retried.
     */
    fun timedOut(s: PlatesState): PlatesState = if (s.pending in setOf(2, 3)) {
        s.copy(outcomeUnknown = true, message = "Сервер не подтвердил оплату. Повторная операция заблокирована до ответа.")
    } else {
        s.copy(request = null, pending = null, message = "Ответ сервера задерживается. Можно повторить выбор.")
    }

    fun closed(): JSONObject = JSONObject().put("t", 0)
}
