package com.lorneto.launcher.game

import com.lorneto.launcher.core.game.DonateGuiState
import com.lorneto.launcher.core.game.DonateItem

// Filters the donate catalog items for the reference view and sorts them by price, then by id.
// Groups always pass the filter and stay on top in both sort orders.
fun referenceCatalogItems(
    items: List<DonateItem>,
    state: DonateGuiState,
    filter: DonateReferenceFilter,
    sort: Int,
): List<DonateItem> {
    val visible = items.filter { it.group || filter.accepts(state.price(it)) }
    return when (sort) {
        // Groups get MIN_VALUE so ascending order puts them before any priced item.
        1 -> visible.sortedWith(compareBy<DonateItem> { if (it.group) Int.MIN_VALUE else state.price(it) }.thenBy { it.id })
        // Descending needs MAX_VALUE to keep groups first; equal keys still fall back to ascending
        // id.
        2 -> visible.sortedWith(compareByDescending<DonateItem> { if (it.group) Int.MAX_VALUE else state.price(it) }.thenBy { it.id })
        else -> visible
    }
}
