/*
 * Decides how donate-shop items are grouped onto shelves, titled, listed, navigated as nested
 * groups and previewed. A raw category is first mapped to a shelf key; items then picks the list
 * either from the innermost open group in the navigation path, from the active sales, or by item
 * type. enter is the only step here that grows that path, and it checks each step before appending
 * it. The remaining helpers derive money amounts, preview colours, preview parameters and bundle
 * quantities from a single DonateItem.
 */
package com.lorneto.launcher.core.game

object DonateShopPresentation {
    val shelves = linkedMapOf(0 to "Акции", 1 to "Транспорт", 2 to "Скины", 3 to "Наборы", 4 to "VIP", 11 to "Аксессуары")

    /**
     * `in shelves` tests map keys, so 11 maps to itself, while null or any unlisted category such
     * as 5 falls to shelf 0.
     */
    fun shelf(category: Int?): Int = when (category) { 7 -> 1; 9 -> 4; in shelves -> category!!; else -> 0 }

    fun title(shelf: Int): String = when (shelf) {
        0 -> "Акции и спецпредложения"; 1 -> "Транспорт"; 2 -> "Скины"; 3 -> "Наборы"
        4 -> "VIP пакеты"; 6 -> "Денежные пакеты"; 11 -> "Аксессуары"; else -> "Товары"
    }

    /**
     * An open group path takes priority over the shelf, so only the innermost group's contents are
     * shown.
     */
    fun items(data: List<DonateItem>, state: DonateGuiState, shelf: Int, path: List<Int>): List<DonateItem> =
        if (path.isNotEmpty()) ClientDonateProtocol.visible(data, null, path.last())
        else if (shelf == 0) {
            val byId = data.associateBy { it.id }
            // Sales with a positive value are kept in the map's iteration order; unknown ids and
            // group items are dropped.
            state.sales.entries.filter { it.value > 0 }.mapNotNull { sale -> byId[sale.key]?.takeIf { !it.group } }
        } else {
            var result = data.filter { it.type == shelf }
            if (shelf == 1 && result.isEmpty()) result = data.filter { it.car && !it.group }
            else if (shelf == 4 && result.isEmpty()) result = data.filter { it.type == 9 }
            result
        }

    fun enter(data: List<DonateItem>, path: List<Int>, group: Int): List<Int> {
        // Depth stays under eight and no group repeats, so the path cannot loop.
        require(path.size < 8 && group !in path && data.any { it.id == group && it.group })
        // The new group must be a child of the current innermost group; first() throws if that
        // group's id is absent from data.
        if (path.isNotEmpty()) require(data.first { it.id == path.last() }.children.contains(group))
        return path + group
    }

    fun money(item: DonateItem): Int? = item.moneyAmount?.takeIf { item.type == 6 && it > 0 }

    fun standardColors(item: DonateItem): Pair<Int, Int> {
        val first = item.colors.getOrNull(0) ?: 0
        // Colours [3] give (3, 3), and an empty list gives (0, 0).
        return first to (item.colors.getOrNull(1) ?: item.colors.getOrNull(0) ?: 0)
    }

    fun preview(item: DonateItem, color: DonateCarColor? = null): GamePreview? {
        val model = item.modelId ?: return null
        if (item.group) return null
        val standard = standardColors(item)
        return when {
            // A chosen colour flagged as standard falls back to the item's own pair; without a
            // chosen colour both slots use the standard pair.
            item.car -> GamePreview(7, model, color?.let { if (it.standard) standard.first else it.gameColor } ?: standard.first, color?.let { if (it.standard) standard.second else it.gameColor } ?: standard.second, zoom = 0.85f)
            item.type == 2 -> GamePreview(2, model, zoom = item.modelZoom ?: if (model in setOf(5326, 62, 162, 88, 18624, 18625)) 1f else 0.9f)
            item.type == 11 -> GamePreview(0, model, zoom = item.modelZoom, pose = GamePreviewPose(item.modelRotation.getOrElse(0) { 0f }, item.modelRotation.getOrElse(1) { 0f }, item.modelRotation.getOrElse(2) { 0f }, item.modelShift.getOrElse(0) { 0f }, item.modelShift.getOrElse(1) { 0f }, item.modelShift.getOrElse(2) { 0f }))
            else -> null
        }
    }

    /**
     * Missing or non-positive bundle values count as one.
     */
    fun quantity(bundle: DonateItem, index: Int): Int = bundle.bundleValues.getOrNull(index)?.takeIf { it > 0 } ?: 1
}
