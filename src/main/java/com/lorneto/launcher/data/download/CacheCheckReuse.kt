/*
 * Reuses the last file-check summary while the cache plan and each file's path, type, size and
 * modification time are unchanged. Callers snapshot before and after a check and pass both to
 * remember; resultFor then compares a new snapshot, returning null after any change, force or
 * clear.
 */
package com.lorneto.launcher.data.download

import com.lorneto.launcher.data.cache.CachePlan
import java.io.File

class CacheCheckReuse {
    data class Stamp(val path: String, val regular: Boolean, val size: Long, val modified: Long)
    data class Snapshot(val plan: CachePlan, val files: List<Stamp>)

    private var verified: Snapshot? = null
    private var result: FileCheckSummary? = null

    fun snapshot(plan: CachePlan, files: List<File>): Snapshot =
        Snapshot(plan, files.map { Stamp(it.absolutePath, it.isFile, it.length(), it.lastModified()) })

    fun resultFor(snapshot: Snapshot, force: Boolean = false): FileCheckSummary? =
        if (!force && snapshot == verified) result else null

    // Only keeps the result when the files did not change while being checked.
    fun remember(before: Snapshot, after: Snapshot, summary: FileCheckSummary) {
        // Clearing first means a check whose files changed midway also discards the older cached
        // result.
        clear()
        if (before == after) {
            verified = after
            result = summary
        }
    }

    fun clear() {
        verified = null
        result = null
    }
}
