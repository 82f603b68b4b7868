/*
 * Item record holding id, count, position, equipped flag, expiry value and plate text.
 */
package com.lorneto.launcher.core.game

data class InventoryEntry(
    val id: Int,
    val count: Int,
    val position: Int,
    val equipped: Boolean,
    val expires: Int = 0,
    val plate: String = "",
)
