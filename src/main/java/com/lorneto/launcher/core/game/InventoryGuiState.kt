/*
 * Immutable value holding player details, money, weight limits, inventory and equipment lists,
 * plus an optional pending action and message.
 */
package com.lorneto.launcher.core.game

/**
 * Later parameters have defaults so callers may omit them, and copy() derives changed states.
 */
data class InventoryGuiState(
    val nickname: String,
    val level: Int?,
    val playerId: Int?,
    val skinId: Int?,
    val money: Long,
    val weight: Int,
    val maxWeight: Int,
    val slots: Int,
    val inventory: List<InventoryEntry>,
    val equipment: List<InventoryEntry>,
    val pending: InventoryAction? = null,
    val revision: Int = 0,
    val message: String? = null,
    val equipmentSlots: Int = 16,
    val knownValues: Set<String> = setOf("m", "w", "mw"),
    val serverSnapshots: Boolean = false,
    val needsSnapshot: Boolean = false,
)
