/*
 * Pairs a modpack spec with a key and original-file list, serializing all three into one JSON
 * object through each nested value's own encode.
 */
package com.lorneto.launcher.data.modpacks

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class ModpackActivation(
    val spec: ModpackSpec,
    val originalsKey: String,
    val originals: List<OriginalFile>,
) {
    @Throws(JSONException::class)
    fun encode(): JSONObject = JSONObject()
        .put("spec", spec.encode())
        .put("originalsKey", originalsKey)
        .put("originals", JSONArray().also { out -> originals.forEach { out.put(it.encode()) } })
}
