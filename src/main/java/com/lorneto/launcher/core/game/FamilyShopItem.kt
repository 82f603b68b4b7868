/*
 * Pairs an item id with a separate inventoryId, plus a title and an integer price.
 */
package com.lorneto.launcher.core.game

data class FamilyShopItem(
    val id: Int,
    val inventoryId: Int,
    val title: String,
    val price: Int,
)
