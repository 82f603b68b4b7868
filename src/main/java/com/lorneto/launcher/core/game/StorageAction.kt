/*
 * Bundles an entry, the area it belongs to, a destination number and a quantity.
 */
package com.lorneto.launcher.core.game

data class StorageAction(
    val area: StorageArea,
    val entry: StorageEntry,
    val destination: Int,
    val quantity: Int
) {
    /**
     * Always read from the entry, so it cannot differ from entry.position.
     */
    val position: Int get() = entry.position
}
