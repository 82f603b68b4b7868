/*
 * Holds the counts from a file check and derives two readiness flags from them.
 */
package com.lorneto.launcher.data.download

data class FileCheckSummary(
    val checked: Int,
    val total: Int,
    val damaged: Int,
    val missing: Int,
    val unverified: Int = 0,
    val checksumWarnings: Int = 0,
    val pendingChecksumUpdates: Int = 0,
    val deferredMissing: Int = 0,
    val sizeOnly: Int = 0,
    val cacheRevision: String = "",
) {
    /**
     * Requires a non-empty, fully checked set with no damaged, missing, unverified or
     * pending-checksum files.
     */
    val ready: Boolean get() = total > 0 && checked == total && damaged == 0 && missing == 0 && unverified == 0 && pendingChecksumUpdates == 0
    /**
     * Like ready, but missing files are allowed when every one is deferred: missing 3 with
     * deferredMissing 3 passes, while 3 with 2 fails.
     */
    val readyForLaunch: Boolean get() = total > 0 && checked == total && damaged == 0 && missing >= 0 && deferredMissing >= 0 && missing == deferredMissing && unverified == 0 && pendingChecksumUpdates == 0
}
