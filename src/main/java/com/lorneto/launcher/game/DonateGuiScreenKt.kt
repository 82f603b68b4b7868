/*
 * Renders the donation shop screen as a small navigation machine. The page, shelf, category path
 * and open item id decide which single surface fills the padded immersive area, and the same state
 * drives a back handler that closes layers in reverse. The catalog is indexed by id, turned into a
 * runtime catalog store and filtered by shelf before it reaches the home, catalog and services
 * views. Purchase and quote actions go through shared helpers that write the local message, the
 * pending confirmation and the quoted price. A price filter panel is emitted after the main
 * surface while its flag is set, using the themed text field at the end.
 */
package com.lorneto.launcher.game

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorneto.launcher.core.game.DonateCarColor
import com.lorneto.launcher.core.game.DonateGuiState
import com.lorneto.launcher.core.game.DonateItem
import com.lorneto.launcher.core.game.DonateShopPresentation

/**
 * Holds all navigation and purchase UI state locally. Every value except the category path is kept
 * with rememberSaveable, so it survives recreation; the path uses plain remember.
 */
@Composable
private fun DonateGuiScreen(
    state: DonateGuiState,
    catalog: List<DonateItem>?,
    catalogError: String?,
    ready: Boolean,
    purchaseError: String?,
    purchaseFingerprint: String?,
    providerLinks: DonateProviderLinks?,
    svgAssets: DonateSvgAssetStore,
    onReload: () -> Unit,
    onPurchase: (DonateItem, Int) -> Unit,
    onQuote: (DonateItem, Int) -> Unit,
    onQuoteDonation: (Int, Double) -> Unit = { _, _ -> },
    onPurchaseDonation: (Int, Double) -> Unit = { _, _ -> },
    onCreatePayment: (Int, Double, String) -> Unit = { _, _, _ -> },
    onPurchaseConstructorItem: (DonateItem, Int) -> Unit = { _, _ -> },
    onOpenCases: (() -> Unit)? = null,
) {
    // Applied as top and bottom padding on the immersive surface, so page content stays 232 dp
    // from the top and 236 dp from the bottom.
    val contentTopInset = 232.dp
    val contentBottomInset = 236.dp
    val data = catalog.orEmpty()
    // associateBy keeps the last item when two share an id, so a duplicate id resolves to its
    // later entry for detail lookup and path titles.
    val byId = data.associateBy(DonateItem::id)
    val page = rememberSaveable { mutableIntStateOf(DonateGuiMachine.PAGE_HOME) }
    val path = remember { mutableStateOf(emptyList<Int>()) }
    val shelf = rememberSaveable { mutableIntStateOf(0) }
    val detailId = rememberSaveable { mutableStateOf<Int?>(null) }
    val colorId = rememberSaveable {
        mutableIntStateOf(DonatePublicPreview.defaultCarColor.gameColor)
    }
    val filtersOpen = rememberSaveable { mutableStateOf(false) }
    val filterMinimum = rememberSaveable { mutableStateOf<Int?>(null) }
    val filterMaximum = rememberSaveable { mutableStateOf<Int?>(null) }
    val sort = rememberSaveable { mutableIntStateOf(DonateShopPresentation.SORT_DEFAULT) }
    val customInput = rememberSaveable { mutableStateOf(false) }
    val localMessage = rememberSaveable { mutableStateOf<String?>(null) }
    val confirmation = rememberSaveable { mutableStateOf<DonatePurchaseConfirmation?>(null) }
    val quotedPrice = rememberSaveable { mutableIntStateOf(0) }
    // Keyed on the catalog list, so a new list rebuilds the runtime store, while the saver lets
    // the current store persist across recreation.
    val visualCatalog = rememberSaveable(data, saver = DonateRuntimeCatalogStore.Saver) {
        data.toRuntimeCatalogStore()
    }

    // If the saved id is not in the current catalog, detail is null and the page content shows
    // instead, even though detailId keeps its value.
    val detail = detailId.value?.let(byId::get)
    val colors = detail?.let(DonatePublicPreview::carColorOptions).orEmpty()
    // Falls back to the default color when the stored colorId is not among this car's options,
    // e.g. after switching to a car that lacks the previously chosen color.
    val selectedColor = remember(colors, colorId.value) {
        colors.firstOrNull { color -> color.gameColor == colorId.value }
            ?: DonatePublicPreview.defaultCarColor
    }
    // With no open item, colors is empty and the fetch receives an empty list; the ticket from
    // state is passed as the bearer token.
    DonateSvgAutoFetchEffect(
        items = colors.map(DonateCarColor::item),
        bearerToken = state.pumpTicket,
        store = svgAssets,
    )
    // Always enabled, so the system never receives the press. Each press closes only the topmost
    // layer in this order, and when no case matches, for example on the home page with nothing
    // open, the press does nothing.
    BackHandler(enabled = true) {
        when {
            confirmation.value != null -> setDonateGuiValue(confirmation, null)
            customInput.value -> setDonateGuiValue(customInput, false)
            filtersOpen.value -> setDonateGuiValue(filtersOpen, false)
            detail != null -> setDonateGuiValue(detailId, null)
            // Leaving the pass page returns to the shop with the shelf reset to 0.
            donateGuiPage(page) == DonateGuiMachine.PAGE_YANKYZZ_PASS -> {
                setDonateGuiPage(page, DonateGuiMachine.PAGE_SHOP)
                setDonateGuiShelf(shelf, 0)
            }
            donateGuiPage(page) == DonateGuiMachine.PAGE_SINGLE_SERVICES ->
                setDonateGuiPage(page, DonateGuiMachine.PAGE_HOME)
            // Steps up one category level, e.g. path [4, 7] becomes [4] and the shelf stays
            // unchanged.
            donateGuiPage(page) == DonateGuiMachine.PAGE_SHOP && donateGuiPath(path).isNotEmpty() -> {
                setDonateGuiPath(path, donateGuiPath(path).dropLast(1))
            }
            // With an empty path but a nonzero shelf, the shelf resets to 0 and the path is
            // cleared, which returns the content to the home view.
            donateGuiPage(page) == DonateGuiMachine.PAGE_SHOP && donateGuiShelf(shelf) != 0 -> {
                setDonateGuiShelf(shelf, 0)
                setDonateGuiPath(path, emptyList())
            }
            donateGuiPage(page) == DonateGuiMachine.PAGE_SHOP -> setDonateGuiPage(page, DonateGuiMachine.PAGE_HOME)
        }
    }
    // Recomputed on each recomposition from the current shelf and passed to the catalog view as
    // its item list.
    val shelfItems = data.filter { item ->
        DonateGuiMachine.belongsToShelf(item.type, donateGuiShelf(shelf))
    }
    DonateImmersiveSurface(Modifier.padding(top = contentTopInset, bottom = contentBottomInset)) {
        // Content for the current page: item detail, deposit, pass notice, loading, services, home or catalog.
        if (detail != null && detail.car) {
            // A car detail takes priority over every page. Picking a color writes colorId, which
            // changes selectedColor, and the buy action uses that selected color.
            DonateReferenceCar(
                detail,
                state,
                selectedColor,
                colors,
                ready,
                { color -> setDonateGuiColorId(colorId, color.gameColor) },
            ) {
                purchaseCar(detail, selectedColor, ready, state, localMessage, confirmation, quotedPrice)
            }
        } else if (detail != null) {
            // The back callback only clears detailId, so the page, shelf and path underneath are
            // left as they were.
            Donate106PackView(
                detail,
                data,
                state,
                ready,
                { setDonateGuiDetailId(detailId, null) },
                { purchasePack(detail, ready, state, localMessage, confirmation, quotedPrice) },
                false,
            )
        } else if (donateGuiPage(page) == 9) {
            // Page 9 shows the deposit surface; its callback moves to page 10 with shelf 0.
            Donate106DepositSurface(state, visualCatalog) {
                setDonateGuiPage(page, 10)
                setDonateGuiShelf(shelf, 0)
            }
        } else if (donateGuiPage(page) == 12) {
            DonateUnavailablePage(
                "YANKYZZ PASS",
                "Для этого пропуска требуется подключение серверной системы. Доступные награды можно открыть через кейсы.",
                if (onOpenCases != null) "Открыть кейсы" else "Вернуться к товарам",
            ) {
                // The label depends only on whether onOpenCases exists, but the action also needs
                // ready; when onOpenCases is present but not ready, the button falls back to page
                // 10 with shelf 0.
                if (onOpenCases != null && ready) {
                    onOpenCases()
                } else {
                    setDonateGuiPage(page, 10)
                    setDonateGuiShelf(shelf, 0)
                }
            }
        } else if (catalog == null && catalogError == null) {
            // The spinner shows only while both the catalog and its error are null.
            Box(
                Modifier.fillMaxSize().testTag("donate-catalog-loading"),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(color = DonateGold)
            }
        } else if (catalog != null && data.isNotEmpty()) {
            // Page 11 lists only items whose type is 5 and quotes the tapped item with a null
            // second argument.
            if (donateGuiPage(page) == 11) {
                DonateReferenceServices(data.filter { item -> item.type == 5 }, state, ready) { item ->
                    quoteItem(ready, state, localMessage, confirmation, quotedPrice, item, null)
                }
            } else if (donateGuiShelf(shelf) == 0 && donateGuiPath(path).isEmpty()) {
                // Home is shown only when the shelf is 0 and the path is empty; its callbacks
                // switch to page 12 and page 9.
                DonateReferenceHome(
                    data,
                    state,
                    ready,
                    visualCatalog,
                    { setDonateGuiPage(page, 12) },
                    onOpenCases,
                    { setDonateGuiPage(page, 9) },
                ) { item ->
                    openDonateGuiItem(item, data, path, detailId, ready, state, localMessage, confirmation, quotedPrice)
                }
            } else {
                // The title is taken from the last item in the path, e.g. path [4, 7] uses the
                // title of item 7. With an empty path or an unknown id, the shelf picks a fixed
                // label or the presentation title.
                val title = donateGuiPath(path).lastOrNull()?.let { id -> byId[id]?.title }
                    ?: when (donateGuiShelf(shelf)) {
                        3 -> "Наборы"
                        11 -> "Все товары"
                        else -> DonateShopPresentation.title(donateGuiShelf(shelf))
                    }
                DonateReferenceCatalog(
                    shelfItems,
                    data,
                    state,
                    donateGuiShelf(shelf),
                    donateGuiPath(path),
                    title,
                    ready,
                    { item ->
                        openDonateGuiItem(item, data, path, detailId, ready, state, localMessage, confirmation, quotedPrice)
                    },
                    { setDonateGuiPath(path, donateGuiPath(path).dropLast(1)) },
                    { setDonateGuiFiltersOpen(filtersOpen, true) },
                    DonateReferenceFilter(donateGuiFilterMinimum(filterMinimum), donateGuiFilterMaximum(filterMaximum)),
                    donateGuiSort(sort),
                    { setDonateGuiSort(sort, (donateGuiSort(sort) + 1) % 3) },
                    { setDonateGuiCustomInput(customInput, true) },
                )
            }
        } else {
            // Reached when the catalog is null but has an error, or when it loaded empty; the
            // error text wins over the empty-catalog message, and the button reruns onReload.
            DonateUnavailablePage(
                if (donateGuiPage(page) == 11) "Услуги" else "Каталог магазина",
                catalogError ?: "Серверный каталог пуст.",
                "Повторить",
                onReload,
            )
        }
    }
    // Each keystroke writes straight into the filter state, so the catalog filter updates while
    // the user is typing.
    if (filtersOpen.value) {
        donateGuiPanelCard(
            modifier = Modifier
                .padding(12.dp)
                .fillMaxWidth()
                .testTag("donate-catalog-filter-panel"),
        ) {
            Text("Цены", color = DonateGold, fontSize = 20.sp, fontWeight = FontWeight.Black)
            donateGuiInput(donateGuiFilterMinimum(filterMinimum), "Минимум, ₽", KeyboardType.Number) {
                setDonateGuiValue(filterMinimum, it)
            }
            donateGuiInput(donateGuiFilterMaximum(filterMaximum), "Максимум, ₽", KeyboardType.Number) {
                setDonateGuiValue(filterMaximum, it)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Reset clears both bounds but leaves the panel open. Apply only closes the panel,
                // because the values are already stored.
                donateGuiButton("Сбросить", Modifier.weight(1f)) {
                    setDonateGuiValue(filterMinimum, null)
                    setDonateGuiValue(filterMaximum, null)
                }
                donateGuiButton("Применить", Modifier.weight(1f)) {
                    setDonateGuiValue(filtersOpen, false)
                }
            }
        }
    }
}

/**
 * A controlled single-line field: the shown text changes only if onValueChange writes the value
 * back into state, and the height never drops below 48 dp.
 */
@Composable
private fun donateGuiInput(
    value: String,
    label: String,
    keyboardType: KeyboardType,
    onValueChange: (String) -> Unit,
) {
    TextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        colors = TextFieldDefaults.colors(
            focusedContainerColor = donateGuiInk,
            unfocusedContainerColor = donateGuiInk,
            focusedTextColor = donateGuiText,
            unfocusedTextColor = donateGuiText,
            focusedLabelColor = DonateGold,
            unfocusedLabelColor = donateGuiMuted,
            focusedIndicatorColor = donateOrange,
            unfocusedIndicatorColor = donateGuiLine,
        ),
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
    )
}
