/*
 * Builds the donate window. The window's navigation, filter, sort, color and purchase-form state
 * is kept in saveable holders. Item data comes from the state's items, then the loaded catalog,
 * then demo items. The visible shelf is recomputed by filterDonateItems whenever any of its inputs
 * change. A launched effect either requests the open item's icon and resets the color choice, or
 * prefetches all icons. The holders go to donateGuiScreenContent, which draws the frame, changes
 * page, shelf and path from header and sidebar taps, and shows the price filter overlay.
 */
package com.lorneto.launcher.game

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorneto.launcher.core.game.DonateCarColor
import com.lorneto.launcher.core.game.DonateGuiState
import com.lorneto.launcher.core.game.DonateItem
import com.lorneto.launcher.core.game.Donor106ClientCatalog
import kotlin.ranges.coerceAtLeast

/**
 * Owns all mutable screen state and passes the holders down, so child layouts change the screen by
 * writing into them instead of through callbacks. Only onClose and onAction have no default.
 */
@Composable
internal fun DonateGuiScreen(
    state: DonateGuiState,
    iconEngine: DonorIconEngine,
    loadingItemIds: Set<Int> = emptySet(),
    errorItemIds: Set<Int> = emptySet(),
    onRequestIcon: (DonateItem) -> Unit = {},
    onOpenCases: (() -> Unit)? = null,
    catalog: List<DonateItem> = emptyList(),
    catalogFallback: Boolean = false,
    catalogError: String? = null,
    onReloadCatalog: () -> Unit = {},
    onClose: () -> Unit,
    onAction: (String) -> Unit
) {
    // Page numbers handled in the shown code are 8, 9, 10, 11 and 13. The screen starts at page 0.
    val page = rememberSaveable { mutableIntStateOf(0) }
    // Null means no item detail is open. The header and sidebar navigation set it back to null.
    val detailId = rememberSaveable { mutableStateOf<Int?>(null) }
    // Kept as a list of ints and joined with "/" into a DonatePath. For example, [3, 7] becomes
    // "3/7".
    val path = rememberSaveable { mutableStateOf(listOf<Int>()) }
    val shelf = rememberSaveable { mutableIntStateOf(0) }
    val leafCategory = rememberSaveable { mutableIntStateOf(0) }
    val categoryScroll = rememberScrollState()
    val pageStates = rememberSaveableStateHolder()
    val filtersOpen = rememberSaveable { mutableStateOf(false) }
    val sort = rememberSaveable { mutableIntStateOf(0) }
    // Seeded from state.selectedCarColor only once. rememberSaveable ignores later values of the
    // state, so the launched effect below re-syncs it.
    val colorId = rememberSaveable { mutableIntStateOf(state.selectedCarColor) }
    // Uses replicaTextFieldValueSaver as its saver, so the typed text and selection survive
    // recreation along with the other saveable values.
    val customInput = rememberSaveable(stateSaver = replicaTextFieldValueSaver()) { mutableStateOf(TextFieldValue()) }
    val confirmation = rememberSaveable { mutableStateOf(false) }
    // Seeded from pickerPrice on first composition only. Later state updates do not change it.
    val quotedPrice = rememberSaveable { mutableIntStateOf(state.pickerPrice) }
    val localMessage = rememberSaveable { mutableStateOf<String?>(null) }
    val filterMinimum = rememberSaveable { mutableStateOf(0) }
    // The starting price range 0..Int.MAX_VALUE is what filterDonateItems gets until the filter
    // panel applies a new range.
    val filterMaximum = rememberSaveable { mutableStateOf(Int.MAX_VALUE) }

    // A copy of the state with an emptied coupon code. It is used for filtering and passed down as
    // display, while the original state still drives the header and messages.
    val display = state.copy(couponCode = "")
    // Fallback order: the state's items, else the catalog, else demo items. For example, if
    // state.items and the catalog are both empty, the demo items are used. The result is
    // recomputed only when state.items or the catalog changes.
    val data = remember(state.items, catalog) { state.items.ifEmpty { catalog.ifEmpty { demoDonateGuiState().items } } }
    val visualCatalog = remember(data) { Donor106ClientCatalog(data) }
    // associateBy keeps the last item for a duplicate id.
    val byId = remember(data) { data.associateBy { it.id } }
    // Restarts whenever the open item, the page or either data source changes. A previous run is
    // cancelled before the next one starts.
    LaunchedEffect(detailId.value, page.value, state.items, catalog) {
        // On the detail page request the opened item's icon; elsewhere prefetch the data's icons.
        if (page.value == 8) detailId.value?.let { selected ->
            byId[selected]?.let { item ->
                onRequestIcon(item)
                // Keeps the state's selected color if it is among the visible colors, else takes
                // the first visible color, else 0. For example, a selected 5 with visible ids [2,
                // 3] gives 2. This overwrites any local color choice each time the effect reruns.
                colorId.intValue = state.selectedCarColor
                    .takeIf { it in visualCatalog.carColors.filter(state.pickerDonorVisible).map(DonateCarColor::id) }
                    ?: visualCatalog.carColors.firstOrNull(state.pickerDonorVisible)?.id
                        ?: 0
            }
        } else iconEngine.prefetch(data)
    }

    // Every value that filterDonateItems reads is a key, so a change of page, shelf, path, sort or
    // price bounds refilters the shelf. donorMode is always true here.
    val shelfItems = remember(data, display, page.value, shelf.intValue, path.value, detailId.value, sort.intValue, filterMinimum.value, filterMaximum.value, display.sales) {
        filterDonateItems(
            items = data,
            state = display,
            page = page.value,
            shelf = shelf.intValue,
            path = DonatePath(path.value.joinToString("/")),
            detail = detailId.value,
            sortMode = sort.intValue,
            minimumPrice = filterMinimum.value,
            maximumPrice = filterMaximum.value,
            donorMode = true
        )
    }
    // Null both when nothing is open and when the stored id no longer exists in the current data.
    val detail = detailId.value?.let(byId::get)
    // Ready only when the catalog has exactly 35 items and is not the fallback. The header uses
    // this to gate opening cases.
    val ready = catalog.size == 35 && !catalogFallback
    val colors = visualCatalog.carColors.filter(state.pickerDonorVisible)
    // Null when the current colorId, such as the default 0, is not among the visible colors.
    val chosenColor = colors.firstOrNull { it.id == colorId.intValue }
    // Its constraints give the content scope whose maxWidth sizes the background gradient.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .testTag("donate-window-container")
    ) { donateGuiScreenContent(this, rememberDonateReferenceMetrics(), state, shelfItems, filterMinimum, filterMaximum, filtersOpen, detail, ready, onOpenCases, page, detailId, path, shelf, leafCategory, onClose, localMessage, categoryScroll, pageStates, chosenColor, colors, colorId, data, visualCatalog, catalog, catalogError, onReloadCatalog, display, sort, customInput, confirmation, quotedPrice, byId) }
}

// Lays out the donate window: background, header, category sidebar, shelf content, message and filter panel.
@Composable private fun donateGuiScreenContent(
    scope: BoxWithConstraintsScope,
    reference: DonateReferenceMetrics,
    state: DonateGuiState,
    shelfItems: List<DonateItem>,
    filterMinimum: MutableState<Int>,
    filterMaximum: MutableState<Int>,
    filtersOpen: MutableState<Boolean>,
    detail: DonateItem?,
    ready: Boolean,
    onOpenCases: (() -> Unit)?,
    page: MutableIntState,
    detailId: MutableState<Int?>,
    path: MutableState<List<Int>>,
    shelf: MutableIntState,
    leafCategory: MutableIntState,
    onClose: () -> Unit,
    localMessage: MutableState<String?>,
    categoryScroll: ScrollState,
    pageStates: SaveableStateHolder,
    chosenColor: DonateCarColor?,
    colors: List<DonateCarColor>,
    colorId: MutableIntState,
    data: List<DonateItem>,
    visualCatalog: Donor106ClientCatalog,
    catalog: List<DonateItem>,
    catalogError: String?,
    onReload: () -> Unit,
    display: DonateGuiState,
    sort: MutableIntState,
    customInput: MutableState<TextFieldValue>,
    confirmation: MutableState<Boolean>,
    quotedPrice: MutableIntState,
    byId: Map<Int, DonateItem>
) {
    // The radial gradient is centered at the top-left corner. Its radius is half the available
    // width in pixels.
    Box(
        Modifier.fillMaxSize().background(
            Brush.radialGradient(listOf(Color(0xFF291711), Color(0xFF131313)), Offset.Zero, scope.constraints.maxWidth * 0.5f)
        ),
        contentAlignment = Alignment.TopStart
    ) {
        // The vertical padding scales with the reference metrics but never drops below 8dp.
        Column(
            Modifier.fillMaxSize()
                .padding(horizontal = reference.inset, vertical = reference.dp(27f).coerceAtLeast(8.dp)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The header gets four callbacks: switch to a page, close the detail, open page 10
            // with shelf 6, and open page 9. Each one that changes the page also clears the detail
            // and path.
            DonateReferenceHeader(
                state,
                page.intValue,
                detail != null,
                remember(ready, onOpenCases, page, detailId, path, shelf, leafCategory) { { target ->
                    if (target == 13) { if (ready) { if (onOpenCases != null) onOpenCases() else localMessage.value = "Открытие кейсов недоступно: серверный переход не подключён." } } else {
                        page.intValue = target; detailId.value = null; path.value = emptyList()
                        // Entering page 10 from the header always starts at shelf 0 and leaf
                        // category 0.
                        if (target == 10) { shelf.intValue = 0; leafCategory.intValue = 0 }
                    }
                } },
                remember(detailId) { { detailId.value = null } },
                remember(page, shelf, detailId, path) { { page.intValue = 10; shelf.intValue = 6; detailId.value = null; path.value = emptyList() } },
                remember(page, detailId, path) { { page.intValue = 9; detailId.value = null; path.value = emptyList() } },
                onClose,
                ready
            )
            // The spacer height follows the reference scale, with a floor of 6dp.
            Spacer(Modifier.height(reference.dp(37f).coerceAtLeast(6.dp)))
            Row(
                Modifier.fillMaxWidth().weight(1f),
                horizontalArrangement = Arrangement.spacedBy(reference.gap),
                verticalAlignment = Alignment.Top
            ) {
                // The category sidebar appears only on pages 10 and 11, and only while no item
                // detail is open.
                if (detail == null && page.intValue in setOf(10, 11)) {
                    // Picking category 5 moves to page 11. Any other id uses page 10. Each pick
                    // resets the leaf category and the path.
                    DonateReferenceSidebar(page.intValue, shelf.intValue, categoryScroll, remember(page, shelf, leafCategory, path) { { id ->
                        page.intValue = if (id == 5) 11 else 10; shelf.intValue = id; leafCategory.intValue = 0; path.value = emptyList()
                    } })
                }
                // The inner box passes its own constraints scope as the last argument, so the
                // content can size itself to the space left beside the sidebar.
                BoxWithConstraints(Modifier.weight(1f).fillMaxHeight()) {
                    donateGuiScreenBoxContent(detail, pageStates, page, shelf, path, state, chosenColor, colors, ready, colorId, data, detailId, visualCatalog, onOpenCases, catalog, catalogError, onReload, display, shelfItems, filtersOpen, sort, customInput, localMessage, confirmation, quotedPrice, byId, filterMinimum, filterMaximum, this)
                }
            }
            // The state's message appears under the content, cut to two lines with an ellipsis.
            state.message?.let { Text(donateText(it), Modifier.fillMaxWidth().testTag("donate-message"), color = Color(0xFFFFD5D5), fontSize = 11.sp, maxLines = 2, overflow = TextOverflow.Ellipsis) }
        }
        // Drawn after the column inside the same Box, so the filter panel overlays the whole
        // window.
        if (filtersOpen.value) {
            // The price bounds come only from non-group items, priced through state.price. An
            // empty shelf gives bounds 0..0.
            val filteredPriceValues = remember(shelfItems, state.sales) { shelfItems.filterNot { it.group }.map { item -> state.price(item) } }
            // Applying stores both bounds and closes the panel. Dismissing only closes it and
            // keeps the previous bounds.
            DonateReferenceFilters(
                DonateReferenceFilter(filterMinimum.value, filterMaximum.value),
                filteredPriceValues.minOrNull() ?: 0,
                filteredPriceValues.maxOrNull() ?: 0,
                remember(filterMinimum, filterMaximum, filtersOpen) { { value -> filterMinimum.value = value.minimum; filterMaximum.value = value.maximum; filtersOpen.value = false } },
                remember(filtersOpen) { { filtersOpen.value = false } }
            )
        }
    }
}
