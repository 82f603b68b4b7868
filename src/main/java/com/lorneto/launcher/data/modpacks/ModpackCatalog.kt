/*
 * Serializes a manifest file entry into a JSON object holding its path, size and hash.
 */
package com.lorneto.launcher.data.modpacks

import org.json.JSONException
import org.json.JSONObject

@Throws(JSONException::class)
internal fun ModpackFile.encode(): JSONObject = JSONObject()
    .put("path", path)
    .put("size", size)
    .put("sha256", sha256)
