/*
 * An action type code with an optional inventory entry and an optional destination.
 */
package com.lorneto.launcher.core.game

data class InventoryAction(
    val type: Int,
    val entry: InventoryEntry? = null,
    val destination: Int? = null,
)
