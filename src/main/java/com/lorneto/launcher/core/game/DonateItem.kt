/*
 * Immutable catalog entry whose optional fields default to empty lists, empty strings, null or -1.
 * Two computed flags classify it from its type code and children list.
 */
package com.lorneto.launcher.core.game

data class DonateItem(
    val id: Int,
    val type: Int,
    val title: String,
    val description: String,
    val basePrice: Int,
    val count: Int = -1,
    val colors: List<Int> = emptyList(),
    val image: String = "",
    val modelId: Int? = null,
    val imageUrl: String = "",
    val children: List<Int> = emptyList(),
    val subtitle: String = "",
    val bundleValues: List<Int> = emptyList(),
    val specs: List<Int> = emptyList(),
    val isNew: Boolean = false,
    val bundleContents: List<DonateContent> = emptyList(),
    val purchaseSupported: Boolean = true,
    val moneyAmount: Int? = null,
    val modelZoom: Float? = null,
    val badge: Int = 0,
    val modelRotation: List<Float> = emptyList(),
    val modelShift: List<Float> = emptyList(),
) {
    /**
     * Both conditions are needed: type 4 with no children is not a group, and neither is type 2
     * with children.
     */
    val group: Boolean get() = type in setOf(1, 4) && children.isNotEmpty()
    /**
     * Type 7 is always a car, while type 1 counts only when it has no children.
     */
    val car: Boolean get() = type == 7 || (type == 1 && !group)
}
