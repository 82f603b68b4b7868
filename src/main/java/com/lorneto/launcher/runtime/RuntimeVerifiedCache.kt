/*
 * Storage contract for the last verified runtime record, where load returns null when nothing is
 * stored.
 */
package com.lorneto.launcher.runtime

import java.io.IOException
import org.json.JSONException

interface RuntimeVerifiedCache {
    @Throws(RuntimeRejected::class, IOException::class)
    fun load(): RuntimeRecord?

    @Throws(IOException::class, JSONException::class)
    fun save(record: RuntimeRecord)
}
