package com.lorneto.launcher.core.game

data class StorageEntry(
    val id: Int,
    val value: Int,
    val position: Int,
    val plate: String = "",
    val expires: Int = 0
) {
    // Items with these ids count as a single piece; for others the value is the amount.
    val quantity: Int get() = if (id in setOf(58, 59, 81, 82, 83, 134)) 1 else value
    /**
     * Converts to InventoryEntry, which takes expires before plate; equipped defaults to false.
     */
    fun inventoryEntry(equipped: Boolean = false): InventoryEntry =
        InventoryEntry(id, value, position, equipped, expires, plate)
}
