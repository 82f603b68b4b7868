package com.lorneto.launcher.data.cache

import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * The cache manifest chosen for this device's texture variant. The revision is the SHA-256 of the
 * entries, so any change to a name, size, hash or date gives a new revision.
 */
data class CachePlan(val entries: List<CacheEntry>, val revision: String, val variant: TextureVariant) {
    // Written with the same entry fields as hash.json, under "entries".
    fun encode(): String = JSONObject()
        .put("revision", revision)
        .put("variant", variant.name)
        .put("entries", JSONArray().also { array ->
            entries.forEach {
                array.put(JSONObject().put("name", it.name).put("path", it.path).put("size", it.size).put("date", it.date)
                    .apply { if (it.hash.isNotEmpty()) put("hash", it.hash) })
            }
        })
        .toString()

    companion object {
        fun create(manifest: CacheManifest, variant: TextureVariant): CachePlan {
            val text = manifest.entries.sortedBy { it.relativePath }
                .joinToString("") { "${it.relativePath}\t${it.size}\t${it.hash}\t${it.date}\n" }
            val revision = MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it.toInt() and 0xff) }
            return CachePlan(manifest.entries, revision, variant)
        }

        // The entries are parsed by the hash.json rules and the revision is computed again.
        fun decode(text: String): CachePlan {
            val root = JSONObject(text)
            return create(
                CacheManifestParser.parse(root.getJSONArray("entries").toString()),
                TextureVariant.valueOf(root.getString("variant")),
            )
        }
    }
}
