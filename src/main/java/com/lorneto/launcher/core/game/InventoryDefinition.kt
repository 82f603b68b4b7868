/*
 * Item description holding id, name, text, an optional model, image and render type.
 */
package com.lorneto.launcher.core.game

data class InventoryDefinition(
    val id: Int,
    val name: String,
    val description: String,
    val modelId: Int?,
    val image: String = "",
    val renderType: Int = 0,
)
