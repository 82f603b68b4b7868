/*
 * Hands every state holder it receives, unchanged, to DonatePageContent, so page reads and writes
 * go to the caller's state. Wrapping that call in a SaveableStateProvider gives each route its own
 * slot for remembered UI state.
 */
package com.lorneto.launcher.game

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolder
import com.lorneto.launcher.core.game.DonateCarColor
import com.lorneto.launcher.core.game.DonateGuiState
import com.lorneto.launcher.core.game.DonateItem
import com.lorneto.launcher.core.game.Donor106ClientCatalog

// Content of the donate screen's box: keys the saved page state by the current route
// (detail, product shelf with its path, or plain page) and draws the matching page.
@Composable
private fun BoxWithConstraintsScope.DonateGuiScreenBoxContent(
    detail: DonateItem?,
    pageStates: SaveableStateHolder,
    pageDelegate: MutableIntState,
    shelfDelegate: MutableIntState,
    pathDelegate: MutableState<List<Int>>,
    state: DonateGuiState,
    chosenColor: DonateCarColor?,
    colors: List<*>,
    ready: Boolean,
    colorIdDelegate: MutableIntState,
    data: List<*>,
    detailIdDelegate: MutableState<*>,
    visualCatalog: Donor106ClientCatalog,
    onOpenCases: () -> Unit,
    catalog: List<*>,
    catalogError: String?,
    onReload: () -> Unit,
    display: DonateGuiState,
    shelfItems: List<*>,
    filtersOpenDelegate: MutableState<Boolean>,
    sortDelegate: MutableIntState,
    customInputDelegate: MutableState<*>,
    localMessageDelegate: MutableState<*>,
    confirmationDelegate: MutableState<*>,
    quotedPriceDelegate: MutableIntState,
    byId: Map<*, *>,
    filterMinimumDelegate: MutableState<*>,
    filterMaximumDelegate: MutableState<*>,
) {
    // An open detail wins over the page number: its key is "detail-<id>" whatever page is set.
    val route = when {
        detail != null -> "detail-${detail.id}"
        // Page 10 keys on shelf and path, so each drill-down position keeps separate state. For
        // example, shelf 2 with path [3, 7] gives "products-2-3-7", and an empty path gives
        // "products-2-".
        pageDelegate.intValue == 10 ->
            "products-${shelfDelegate.intValue}-${pathDelegate.value.joinToString("-")}"
        else -> "page-${pageDelegate.intValue}"
    }
    // Saveable state under this key is kept while other routes show and restored when the same key
    // returns, so reopening a page brings back its remembered state.
    pageStates.SaveableStateProvider(route) {
        // Arguments are passed by position, so their order must match DonatePageContent's
        // parameter list.
        DonatePageContent(
            detail, state, chosenColor, colors, ready, colorIdDelegate, data, detailIdDelegate,
            visualCatalog, pageDelegate, shelfDelegate, onOpenCases, catalog, catalogError, onReload,
            display, pathDelegate, shelfItems, filtersOpenDelegate, sortDelegate, customInputDelegate,
            localMessageDelegate, confirmationDelegate, quotedPriceDelegate, byId,
            filterMinimumDelegate, filterMaximumDelegate,
        )
    }
}
