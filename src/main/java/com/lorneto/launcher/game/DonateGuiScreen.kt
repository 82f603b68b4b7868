package com.lorneto.launcher.game

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import com.lorneto.launcher.core.game.DonateCarColor
import com.lorneto.launcher.core.game.DonateGuiState
import com.lorneto.launcher.core.game.DonateItem
import com.lorneto.launcher.core.game.DonateShopPresentation
import com.lorneto.launcher.core.game.Donor106ClientCatalog

private const val pageCar = 5
private const val pageTexture = 10
private const val pageCustomMoney = 11

/**
 * Full-screen donate storefront built from the server catalog and state.
 */
@Composable
fun DonateGuiScreen(
    state: DonateGuiState,
    catalog: List<DonateItem>?,
    catalogError: String?,
    carColors: List<DonateCarColor>,
    onReload: () -> Unit,
    onBuy: (DonateItem, DonateCarColor) -> Unit,
    onCustomMoney: () -> Unit,
    onClose: () -> Unit,
    onOpenCases: (() -> Unit)? = null,
    visualCatalog: Donor106ClientCatalog = Donor106ClientCatalog()
) {
    // A null catalog is treated as empty so lookups and filters work before loading.
    val data = catalog ?: listOf()
    // The initial page, shelf and leaf category follow the category the server opened.
    var page by rememberSaveable {
        mutableIntStateOf(if (state.category == pageCar) pageCustomMoney else pageTexture)
    }
    var shelf by rememberSaveable {
        mutableIntStateOf(
            if (state.category == 6) 6
            else DonateShopPresentation.shelf(state.category)
        )
    }
    var leafCategory by rememberSaveable {
        mutableIntStateOf(if (state.category == 7) 7 else 0)
    }
    var path by rememberSaveable { mutableStateOf<List<Int>>(listOf()) }
    var detailId by rememberSaveable { mutableStateOf<Int?>(null) }
    var filtersOpen by rememberSaveable { mutableStateOf(false) }
    var filterMinimum by rememberSaveable { mutableStateOf<Int?>(null) }
    var filterMaximum by rememberSaveable { mutableStateOf<Int?>(null) }
    var sort by rememberSaveable { mutableIntStateOf(0) }
    // Plain remember: the confirmation, quoted price and local message are lost on recreation,
    // unlike the saveable state.
    var confirmation by remember { mutableStateOf<String?>(null) }
    var quotedPrice by remember { mutableIntStateOf(0) }
    var localMessage by remember { mutableStateOf<String?>(null) }
    var dismissedReceipt by rememberSaveable { mutableIntStateOf(-1) }
    var submitted by rememberSaveable { mutableStateOf(false) }
    var customInput by rememberSaveable { mutableStateOf(false) }
    var customAmount by rememberSaveable { mutableStateOf("") }
    val pageStates = rememberSaveableStateHolder()
    val categoryScroll = rememberScrollState()
    // For duplicate ids the last item wins.
    val byId = remember(data) { data.associateBy { it.id } }
    val shelfItems = remember(data, state.sales, shelf, path, leafCategory) {
        // Leaf category 7 on shelf 1 with no open group lists the type 7 items directly.
        if (leafCategory == 7 && path.isEmpty() && shelf == 1) {
            data.filter { it.type == 7 }
        } else {
            DonateShopPresentation.items(data, state, shelf, path)
        }
    }
    val display = rememberDonate106DisplayState(state)
    // An empty color list is replaced by one default entry so first() never throws.
    val colors = carColors.ifEmpty { listOf(DonateCarColor(0, true)) }
    // Keyed on detailId, so opening another item resets the chosen color to the first available
    // one.
    var colorId by rememberSaveable(detailId) { mutableIntStateOf(colors.first().gameColor) }
    // Falls back to the first color when the saved id is absent from the current list.
    val chosenColor = colors.firstOrNull { it.gameColor == colorId } ?: colors.first()
    val detail = detailId?.let(byId::get)
    // Buying stays blocked while a request is pending, its outcome is unknown, or a local submit
    // has not yet been settled by the server, so one tap cannot send two purchases.
    val ready = !state.pending && !state.outcomeUnknown && !submitted

    // Keyed on revision, pending and message so each server update re-checks whether the local
    // submit flag can be cleared.
    LaunchedEffect(state.revision, state.pending, state.message) {
        if (!state.pending && !state.outcomeUnknown) submitted = false
    }
    LaunchedEffect(catalog) {
        // A new server catalog can withdraw either a folder or a detail item.  Drop the
        // stale client path/detail instead of rendering an item that can no longer be bought.
        if (path.any { byId[it]?.group != true }) path = listOf()
        if (detailId != null && detail == null) detailId = null
    }

    // Close a transient layer first, climb the group path one step at a time,
    // then close the whole GUI.
    val onBack: () -> Unit = remember(filtersOpen, customInput, detailId, path, page, shelf, onClose) {
        {
            when {
                filtersOpen -> {
                    filtersOpen = false
                }
                confirmation != null -> {
                    confirmation = null
                }
                customInput -> {
                    customInput = false
                }
                detailId != null -> {
                    detailId = null
                }
                path.isNotEmpty() -> {
                    path = path.dropLast(1)
                }
                page != pageTexture -> {
                    page = pageTexture
                }
                else -> onClose()
            }
        }
    }
    // Always enabled, so system back never skips the layered steps below.
    BackHandler(enabled = true, onBack = onBack)

    DonorGuiTheme {
        Gui106WindowTheme {
            Donate106VisualScope {
                donateContent(
                state, onClose, customAmount, customInput, page, shelf, shelfItems, filterMinimum,
                filterMaximum, filtersOpen, detail, ready, onOpenCases, detailId, path,
                leafCategory, localMessage, categoryScroll, pageStates, chosenColor, colors,
                colorId, data, visualCatalog, catalog, catalogError, onReload, display, sort,
                confirmation, quotedPrice, byId, submitted, onBuy, dismissedReceipt
            )
            }
        }
    }
}
