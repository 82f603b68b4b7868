/*
 * Renders a full-screen donate storefront as one composable, driven by a server state object, an
 * optional catalog and a list of car colors. Navigation state (page, shelf, group path, open
 * detail item, filter bounds, sort mode, pending confirmation) is held in saveable locals, and
 * every click writes those locals rather than calling out. The only outward calls are the callback
 * parameters: buy, reload, custom money, cases and close. A purchase goes from a card click
 * through a quoted price into a confirmation popup, which re-prices the item and checks the server
 * limit and the balance before `onBuy` runs. Afterwards the screen stays locked until the server
 * state reports it is no longer pending. `DonateProductCarouselContent` lays out the horizontal
 * card row for whichever shelf and group path is open.
 */
package com.lorneto.launcher.game

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeContentPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorneto.launcher.core.game.DonateCarColor
import com.lorneto.launcher.core.game.DonateGuiState
import com.lorneto.launcher.core.game.DonateItem
import com.lorneto.launcher.core.game.DonateShopPresentation
import com.lorneto.launcher.core.game.Donor106ClientCatalog

/**
 * Server category that opens the services page instead of the catalog; 10 and 11 are this screen's
 * own page numbers for the catalog and services views.
 */
private const val servicesCategory = 5
private const val pageCatalog = 10
private const val pageServices = 11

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
    // A null catalog is treated as empty here; the loading spinner below still tells null apart
    // from empty by checking `catalog` itself.
    val data = catalog ?: listOf()
    // The initial page, shelf and leaf category follow the category the server opened.
    var page by rememberSaveable {
        // Only category 5 starts on services; any other category, including an unknown one, starts
        // on the catalog page.
        mutableIntStateOf(if (state.category == servicesCategory) pageServices else pageCatalog)
    }
    var shelf by rememberSaveable {
        // Category 6 is pinned to shelf 6 directly; every other category is mapped through the
        // presentation helper.
        mutableIntStateOf(
            if (state.category == 6) 6
            else DonateShopPresentation.shelf(state.category)
        )
    }
    var leafCategory by rememberSaveable {
        // Leaf 0 means no leaf filter; only category 7 opens with the type 7 list described below.
        mutableIntStateOf(if (state.category == 7) 7 else 0)
    }
    // Ids of the nested group items that are open, outermost first; back steps drop the last id.
    var path by rememberSaveable { mutableStateOf<List<Int>>(listOf()) }
    var detailId by rememberSaveable { mutableStateOf<Int?>(null) }
    var filtersOpen by rememberSaveable { mutableStateOf(false) }
    var filterMinimum by rememberSaveable { mutableStateOf<Int?>(null) }
    var filterMaximum by rememberSaveable { mutableStateOf<Int?>(null) }
    var sort by rememberSaveable { mutableIntStateOf(0) }
    // Holds the item id as a string rather than the item itself, so the popup resolves it against
    // the current catalog and disappears if the id is gone.
    var confirmation by remember { mutableStateOf<String?>(null) }
    // Price shown when the confirmation was opened; the popup compares it with a fresh price to
    // detect changes.
    var quotedPrice by remember { mutableIntStateOf(0) }
    var localMessage by remember { mutableStateOf<String?>(null) }
    // Starts at -1 so a receipt whose id is missing (read as 0) is still shown once.
    var dismissedReceipt by rememberSaveable { mutableIntStateOf(-1) }
    // Set when a purchase is sent and cleared only by the effect below, so `ready` stays false
    // across the round trip.
    var submitted by rememberSaveable { mutableStateOf(false) }
    var customInput by rememberSaveable { mutableStateOf(false) }
    var customAmount by rememberSaveable { mutableStateOf("") }
    val pageStates = rememberSaveableStateHolder()
    val categoryScroll = rememberScrollState()
    val byId = remember(data) { data.associateBy { it.id } }
    // Recomputed only when one of these keys changes; a new `state` whose sales are unchanged
    // reuses the cached list.
    val shelfItems = remember(data, state.sales, shelf, path, leafCategory) {
        // Leaf category 7 on shelf 1 with no open group lists the type 7 items directly.
        if (leafCategory == 7 && path.isEmpty() && shelf == 1) {
            data.filter { it.type == 7 }
        } else {
            DonateShopPresentation.items(data, state, shelf, path)
        }
    }
    val display = rememberDonate106DisplayState(state)
    // The fallback single color keeps `first()` below from throwing when the server sends no
    // colors.
    val colors = carColors.ifEmpty { listOf(DonateCarColor(0, true)) }
    // Keyed by `detailId`, so opening another item resets the choice to the first color.
    var colorId by rememberSaveable(detailId) { mutableIntStateOf(colors.first().gameColor) }
    // If the saved color id is no longer offered, the first color is used instead.
    val chosenColor = colors.firstOrNull { it.gameColor == colorId } ?: colors.first()
    val detail = detailId?.let(byId::get)
    // False while the server is busy, the outcome of the last order is unknown, or a purchase was
    // just sent from this screen.
    val ready = !state.pending && !state.outcomeUnknown && !submitted

    LaunchedEffect(state.revision, state.pending, state.message) {
        // Runs again whenever the revision, pending flag or message changes; once the server is
        // idle with a known outcome, the local lock is released.
        if (!state.pending && !state.outcomeUnknown) submitted = false
    }
    LaunchedEffect(catalog) {
        // A new server catalog can withdraw either a folder or a detail item.  Drop the
        // stale client path/detail instead of rendering an item that can no longer be bought.
        if (path.any { byId[it]?.group != true }) path = listOf()
        // `detail` here comes from the composition that saw the new catalog, so a null means the
        // id really left the list.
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
                    // Goes up one group level, e.g. path [4, 7] becomes [4].
                    path = path.dropLast(1)
                }
                page != pageCatalog -> {
                    // Any non-catalog page (services, deposit, pass) returns to the catalog before
                    // the window closes.
                    page = pageCatalog
                }
                else -> onClose()
            }
        }
    }
    // Always enabled, so system back never leaves the screen without passing through the chain
    // above.
    BackHandler(enabled = true, onBack = onBack)

    DonorGuiTheme {
        Gui106WindowTheme {
            Donate106VisualScope {
                // Fails fast if the visual scope did not provide metrics.
                val metrics = checkNotNull(LocalDonate106.current)
                // Groups open one level deeper; cars, sets (3) and VIP (9) open their view; the rest
                // asks for confirmation at the price shown now.
                val choose: (DonateItem) -> Unit = { item ->
                    when {
                        // The new path is computed by the presentation helper from the current
                        // path and the clicked group id.
                        item.group -> path = DonateShopPresentation.enter(data, path, item.id)
                        // Opening a detail view does not quote a price; the detail view quotes
                        // when its own buy action fires.
                        item.car || item.type == 3 || item.type == 9 -> detailId = item.id
                        else -> { confirmation = "${item.id}"; quotedPrice = display.price(item) }
                    }
                }
                Box(Modifier.fillMaxSize().background(Standalone106Colors.Background).testTag("donate-window")) {
                    Column(Modifier.fillMaxSize().safeContentPadding()) {
                        Donate106Header(
                            display, page, detail != null,
                            { target ->
                                if (target == 13) {
                                    // Page 13 is not a real page: it hands over to the cases
                                    // callback, and only while purchases are not locked.
                                    if (ready && onOpenCases != null) onOpenCases()
                                } else {
                                    // Switching pages clears the detail and group path so the new
                                    // page opens at its root.
                                    page = target; detailId = null; path = listOf()
                                }
                            },
                            onCustomMoney,
                            { page = 9; detailId = null },
                            onClose,
                            ready && onOpenCases != null,
                        )
                        Box(Modifier.fillMaxWidth().weight(1f)) {
                            // Each route keeps its own saved scroll state.
                            val route = detail?.let { "detail-${it.id}" } ?: "page-$page-$shelf-${path.joinToString("-")}"
                            pageStates.SaveableStateProvider(route) {
                                // Checked in order: the detail views win over every page, and the
                                // loading and empty states win over the services and catalog
                                // content.
                                when {
                                    detail != null && detail.car -> DonateCarView(detail, display, chosenColor, colors, ready, { colorId = it.gameColor }, { detailId = null }) {
                                        // A car price is quoted with the selected color, and the
                                        // popup later re-prices with the same color.
                                        confirmation = "${detail.id}"; quotedPrice = display.price(detail, chosenColor)
                                    }
                                    detail != null -> DonatePackView(detail, data, display, ready, { detailId = null }) {
                                        confirmation = "${detail.id}"; quotedPrice = display.price(detail)
                                    }
                                    page == 9 -> Donate106DepositView(display, visualCatalog) { page = pageCatalog }
                                    page == 12 -> DonateUnavailablePage(
                                        "EXAMPLE PASS",
                                        "Для этого пропуска требуется подключение серверной системы. Доступные награды можно открыть через кейсы.",
                                        "Вернуться к товарам",
                                    ) { page = pageCatalog }
                                    // The spinner shows only while no catalog and no error have
                                    // arrived; an error with no data falls through to the retry
                                    // page.
                                    catalog == null && catalogError == null -> Box(Modifier.fillMaxSize().testTag("donate-catalog-loading"), contentAlignment = Alignment.Center) {
                                        CircularProgressIndicator(color = DonateGold)
                                    }
                                    // Shows the server error if there is one, otherwise a fixed
                                    // empty-catalog text; the button calls `onReload`.
                                    data.isEmpty() -> DonateUnavailablePage(
                                        if (page == pageServices) "Услуги" else "Каталог магазина",
                                        catalogError ?: "Серверный каталог пуст.",
                                        "Повторить",
                                        onReload,
                                    )
                                    // The services page lists type 5 items straight from the whole
                                    // catalog, ignoring shelf and path.
                                    page == pageServices -> DonateServicesView(data.filter { it.type == 5 }, display, ready) { item ->
                                        confirmation = "${item.id}"; quotedPrice = display.price(item)
                                    }
                                    else -> {
                                        // Applies the saved price bounds and sort mode to the
                                        // current shelf list on every composition.
                                        val shown = referenceCatalogItems(shelfItems, display, DonateReferenceFilter(filterMinimum, filterMaximum), sort)
                                        Column(Modifier.fillMaxSize()) {
                                            Row(Modifier.fillMaxWidth().padding(horizontal = metrics.dp(15f)), verticalAlignment = Alignment.CenterVertically) {
                                                if (path.isNotEmpty()) DonateIconButton("ic_previous", "Назад", { path = path.dropLast(1) }, tag = "donate-path-back")
                                                Donate106Label(
                                                    path.lastOrNull()?.let { byId[it]?.title } ?: DonateShopPresentation.title(shelf),
                                                    Modifier.weight(1f), metrics.sp(12f),
                                                )
                                                DonateIconButton("ic_sort_filter", "Фильтр", { filtersOpen = true }, tag = "donate-filter")
                                                // Cycles the sort mode through 0, 1, 2 and back to
                                                // 0.
                                                DonateIconButton("ic_sort", "Сортировка", { sort = (sort + 1) % 3 }, tag = "donate-sort")
                                            }
                                            BoxWithConstraints(Modifier.fillMaxWidth().weight(1f)) {
                                                // The custom money tile appears only at the root of
                                                // shelf 6, and the gift card only at the root of
                                                // shelf 0 when the server reports gift seconds.
                                                DonateProductCarouselContent(
                                                    rememberLazyListState(), metrics, shelf == 6 && path.isEmpty(), { customInput = true },
                                                    display.giftSeconds?.takeIf { shelf == 0 && path.isEmpty() }, shown, display, ready, choose,
                                                    shelf == 0, remember { mutableIntStateOf(4) },
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Changing shelf resets the group path and drops the leaf filter, so leaf
                        // 7 cannot carry over to another shelf.
                        if (detail == null && page == pageCatalog) Donate106Footer(shelf, { shelf = it; path = listOf(); leafCategory = 0 })
                        (localMessage ?: state.message)?.let {
                            // A local message, when set, takes precedence over the server message;
                            // the text is cut to two lines.
                            Text(donateText(it), Modifier.fillMaxWidth().padding(horizontal = 12.dp).testTag("donate-message"), color = Color(0xFFFFD5D5), fontSize = 11.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
                if (filtersOpen) {
                    // The bounds come from the shown non-group items at their sale price.
                    val prices = shelfItems.filterNot { it.group }.map { display.price(it) }
                    DonateReferenceFilters(
                        DonateReferenceFilter(filterMinimum, filterMaximum),
                        prices.minOrNull() ?: 0,
                        prices.maxOrNull() ?: 0,
                        { filterMinimum = it.minimum; filterMaximum = it.maximum; filtersOpen = false },
                        { filtersOpen = false },
                    )
                }
                // Shows nothing if the stored id does not parse or is no longer in the catalog.
                confirmation?.toIntOrNull()?.let(byId::get)?.let { item ->
                    val color = chosenColor.takeIf { item.car }
                    val price = display.price(item, color)
                    // A price that moved since the quote, or a withdrawn item, blocks the purchase.
                    val confirmed = price == quotedPrice && (state.limits[item.id] ?: 1) != 0
                    // Compares the live balance with the fresh price, not with the quote.
                    val affordable = state.coins >= price
                    DonatePopup("Подтверждение", { confirmation = null }, confirmation = true) {
                        Donate106Question(item, price)
                        color?.let { Donate106Label("Цвет: ${it.gameColor}", Modifier.fillMaxWidth(), metrics.sp(10f), align = TextAlign.Center) }
                        // The price or limit message takes precedence; the balance message shows
                        // only when the item is otherwise confirmable.
                        if (!confirmed) {
                            Text("Каталог или цена изменились. Откройте товар заново.", color = Color(0xFFFFB4A6), fontSize = 12.sp)
                        } else if (!affordable) {
                            Text("Недостаточно Y-Coin. Баланс: ${donateNumber(state.coins)}", color = Color(0xFFFFB4A6), fontSize = 12.sp)
                        }
                        Row(Modifier.fillMaxWidth().padding(top = 22.dp).padding(horizontal = 5.dp), horizontalArrangement = Arrangement.spacedBy(metrics.dp(10f))) {
                            DonateActionButton("Подтвердить", {
                                // All three checks are repeated at tap time, on top of the
                                // button's enabled flag.
                                if (ready && confirmed && affordable) {
                                    // Submitted is set before onBuy, so one tap cannot send two purchases.
                                    submitted = true
                                    confirmation = null
                                    // Non-car items receive the first color only because the
                                    // callback needs a non-null color.
                                    onBuy(item, color ?: colors.first())
                                }
                            }, Modifier.weight(1f), ready && confirmed && affordable, tag = "donor-confirm-accept", visualHeight = 28f, labelSize = 11f)
                            DonateActionButton("Отмена", { confirmation = null }, Modifier.weight(1f), neutral = true, tag = "donor-confirm-cancel", visualHeight = 28f, labelSize = 11f)
                        }
                    }
                }
                if (customInput) Donate106CustomMoneyDialog(customAmount, { customAmount = it }, { customInput = false })
                val receipt = state.receipt
                // A missing receipt id is read as 0, so one dismissal hides every receipt without
                // an id until a new id arrives.
                if (receipt != null && (state.lastReceiptId ?: 0) != dismissedReceipt) {
                    // The primary action dismisses the receipt and opens the deposit page (9); the
                    // second action only dismisses it.
                    Donate106ResultDialog(receipt, state.resultRequiredCoins, { dismissedReceipt = state.lastReceiptId ?: 0; page = 9; detailId = null }) {
                        dismissedReceipt = state.lastReceiptId ?: 0
                    }
                }
                // While the outcome is unknown this dialog stays up and offers only closing the
                // screen.
                if (state.outcomeUnknown) DonatePendingDialog(onClose)
            }
        }
    }
}

/**
 * Lays out one horizontal card row whose cards are sized from the space the parent box allows.
 */
@Composable
private fun BoxWithConstraintsScope.DonateProductCarouselContent(
    listState: LazyListState,
    metrics: Donate106Metrics,
    customMoney: Boolean,
    onCustomMoney: () -> Unit,
    giftSeconds: Int?,
    products: List<DonateItem>,
    state: DonateGuiState,
    ready: Boolean,
    onChoose: (DonateItem) -> Unit,
    promotions: Boolean,
    cardsPerPage: MutableIntState,
) {
    // Four cards per page; the card width leaves room for half of the next card.
    val visibleCards = 4
    // Runs after each successful composition, writing the fixed count into the caller's state
    // holder.
    SideEffect {
        cardsPerPage.intValue = visibleCards
    }
    // With visibleCards = 4 the divisor is 4.5, so a 900dp wide box gives 200dp cards: four full
    // cards and half of the next one, hinting that the row scrolls.
    val cardWidth = maxWidth / (visibleCards + 0.5f)
    LazyRow(
        modifier = Modifier
            .fillMaxSize()
            .testTag("donate-products"),
        state = listState,
        contentPadding = PaddingValues(horizontal = metrics.dp(15f)),
        horizontalArrangement = Arrangement.spacedBy(0.dp),
    ) {
        // Fixed string keys keep the special tiles apart from product keys, which are item ids.
        if (customMoney) {
            item(key = "custom-money") {
                Donate106CustomMoneyTile(
                    Modifier
                        .width(cardWidth)
                        .fillMaxHeight(),
                    onCustomMoney,
                )
            }
        }
        giftSeconds?.let { seconds ->
            item(key = "server-gift") {
                DonateGiftCard(
                    seconds = seconds,
                    modifier = Modifier
                        .width(cardWidth)
                        .fillMaxHeight(),
                )
            }
        }
        // Keyed by item id, so ids must be unique in `products` or the lazy row throws at runtime.
        itemsIndexed(products, key = { _, item -> item.id }) { _, item ->
            DonateProductCard(
                item = item,
                state = state,
                ready = ready,
                modifier = Modifier
                    .width(cardWidth)
                    .fillMaxHeight(),
                onClick = { onChoose(item) },
                small = promotions,
            )
        }
    }
}

/**
 * Adds one small round dot per page, painting the `current` index gold and the rest grey; a
 * `current` outside 0 until `pages` leaves every dot grey.
 */
private fun LazyListScope.DonateProductCarouselPages(pages: Int, metrics: Donate106Metrics, current: Int) {
    items(pages) { i ->
        Box(
            Modifier.padding(horizontal = metrics.dp(3f))
                .size(metrics.dp(3f))
                .background(
                    color = if (i == current) DonateGold else Color(0xFF737373),
                    shape = CircleShape,
                ),
        )
    }
}

/**
 * Passes the gift seconds and modifier straight to the shared gift tile.
 */
@Composable
private fun DonateGiftCard(seconds: Int, modifier: Modifier) {
    Donate106GiftTile(seconds, modifier)
}

/**
 * Forwards to the shared product card; the `small` flag is accepted but not passed on.
 */
@Composable
private fun DonateProductCard(
    item: DonateItem,
    state: DonateGuiState,
    ready: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
    small: Boolean,
) {
    Donate106ProductCard(item, state, ready, modifier, onClick)
}
