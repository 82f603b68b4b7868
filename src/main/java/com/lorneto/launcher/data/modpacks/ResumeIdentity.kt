/*
 * Records which remote file a partial download belongs to and stores that record as JSON, so that
 * a download is resumed only when the URL, a known size, the SHA-256 and a strong stored ETag all
 * agree.
 */
package com.lorneto.launcher.data.modpacks

import org.json.JSONObject

data class ResumeIdentity(val url: String, val size: Long, val sha256: String, val etag: String) {
    fun encode(): String = JSONObject().put("url", url).put("size", size).put("sha256", sha256).put("etag", etag).toString()
    /**
     * A null size never matches. The stored etag is only checked with strong and is not compared
     * with any other value here.
     */
    fun matches(url: String, size: Long?, hash: String) = this.url == url && size != null && this.size == size && sha256 == hash && strong(etag)
    companion object {
        fun decode(text: String): ResumeIdentity {
            require(text.length <= 4096)
            val value = JSONObject(text)
            return ResumeIdentity(value.getString("url"), value.getLong("size"), value.getString("sha256"), value.getString("etag"))
        }
        // Only quoted, non-weak ETags without line breaks are trusted for resuming.
        fun strong(etag: String?) = etag != null && etag.length in 2..512 && etag.startsWith('"') && etag.endsWith('"') && etag.all { it != '\r' && it != '\n' } && !etag.startsWith("W/")
    }
}
