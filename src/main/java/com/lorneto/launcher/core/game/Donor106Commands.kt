/*
 * Builds the JSON command objects sent for donor actions, each tagged with a numeric "t" field.
 * Arguments are range-checked with require before any object is built, so a bad value throws and
 * nothing is returned.
 */
package com.lorneto.launcher.core.game

import org.json.JSONObject

object Donor106Commands {
    fun gift(): JSONObject = JSONObject().put("t", 2)
    fun buyCoins(amount: Int): JSONObject =
        JSONObject().put("t", 5).put("s", amount.also { require(it in 1..1_000_000) })
    fun closeCoinDialog(): JSONObject = JSONObject().put("t", 6)
    fun quest(id: Int, catalog: Donor106ClientCatalog): JSONObject {
        // Only ids present in the given catalog's tasks are accepted.
        require(catalog.tasks.any { it.id == id })
        return JSONObject().put("t", 1).put("id", id)
    }

    fun carAccess(model: Int, action: Int, rank: Int): JSONObject =
        JSONObject().put("t", 2).put("s", 2)
            .put("m", model.also { require(it >= 0) })
            .put("id", action.also { require(it in 0..4) })
            .put("r", rank.also { require(it in 1..5) })
}
