/*
 * Holds one access decision: play is blocked only when enforced and not granted, and the dialog
 * waits while still CHECKING.
 */
package com.lorneto.launcher.runtime

data class RuntimeAccess(
    val enforced: Boolean,
    val granted: Boolean,
    val reason: RuntimeReason,
    val version: Long? = null,
    val message: String = "",
    val cached: Boolean = false
) {
    val blocksPlay: Boolean get() = enforced && !granted
    val showDialog: Boolean get() = blocksPlay && reason != RuntimeReason.CHECKING
    /**
     * A null version becomes 0, so CACHE with no version gives the key "CACHE:0".
     */
    val uiKey: String get() = "${reason.name}:${version ?: 0L}"
}
