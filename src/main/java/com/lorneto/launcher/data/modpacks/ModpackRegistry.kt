/*
 * Holds a modpack state of an optional activation, installed specs, an optional suspended spec and
 * a warning, and turns it into JSON.
 */
package com.lorneto.launcher.data.modpacks

import org.json.JSONArray
import org.json.JSONObject

data class ModpackRegistry(
    val active: ModpackActivation? = null,
    val installed: List<ModpackSpec> = emptyList(),
    val suspended: ModpackSpec? = null,
    val warning: String = ""
) {
    /**
     * Writes schemaVersion 1 and keeps the "active" and "suspended" keys as JSONObject.NULL when
     * absent; installed specs are encoded in list order.
     */
    fun encode(): JSONObject = JSONObject()
        .put("schemaVersion", 1)
        .put("active", active?.encode() ?: JSONObject.NULL)
        .put("installed", JSONArray().also { array -> installed.forEach { array.put(it.encode()) } })
        .put("suspended", suspended?.encode() ?: JSONObject.NULL)
        .put("warning", warning)
}
