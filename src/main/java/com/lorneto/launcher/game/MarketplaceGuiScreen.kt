/*
 * Draws a full-screen marketplace panel from a MarketplaceState snapshot and turns every user
 * gesture into a MarketAction passed to onAction; it never changes the state itself. The main
 * screen shows a header, a list of tabs, a search and sort bar, a product grid and a pager. A
 * search editor and a lot dialog are layered on top when needed. Before an action is offered or
 * sent, ClientMarketplaceProtocol.prepare is run against the current state, and a thrown exception
 * disables that action. While state.pending is non-null, nearly every control is disabled and a
 * progress bar is shown.
 */
package com.lorneto.launcher.game

import android.text.InputFilter
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeContentPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.widget.doAfterTextChanged
import com.lorneto.launcher.core.game.ClientMarketplaceProtocol
import com.lorneto.launcher.core.game.FamilyEdit
import com.lorneto.launcher.core.game.GamePreview
import com.lorneto.launcher.core.game.InventoryDefinition
import com.lorneto.launcher.core.game.MarketAction
import com.lorneto.launcher.core.game.MarketMode
import com.lorneto.launcher.core.game.MarketProduct
import com.lorneto.launcher.core.game.MarketTab
import com.lorneto.launcher.core.game.MarketplaceState

@Composable
fun MarketplaceGuiScreen(
    state: MarketplaceState,
    catalog: Map<Int, InventoryDefinition>,
    onAction: (MarketAction) -> Unit,
    onClose: () -> Unit
) {
    // Keyed on state.nickname, so the query resets to empty when the nickname changes.
    // rememberSaveable keeps it across configuration changes.
    val searchText = rememberSaveable(state.nickname) { mutableStateOf("") }
    // Plain remember, so the search editor closes when the activity is recreated.
    val searchVisible = remember { mutableStateOf(false) }

    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(Standalone106Colors.Background.copy(alpha = 0.92f))
            .safeContentPadding()
            .padding(12.dp)
    ) {
        // Below 700dp the layout turns compact. For example, a 640dp-wide window gets the smaller
        // title and the narrower tab column.
        val compactWindow = maxWidth < 700.dp
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Visual03Image("ic_shopping_bag", null, Modifier.size(24.dp))
                Spacer(Modifier.width(8.dp))
                Text(
                    "МАРКЕТПЛЕЙС",
                    Modifier.weight(1f),
                    Color.White,
                    fontSize = if (compactWindow) 16.sp else 22.sp,
                    fontWeight = FontWeight.Bold
                )
                Text("${state.money} ₽", color = Color.White, fontSize = 14.sp)
                Visual03IconButton(
                    "ic_close_new",
                    "Закрыть площадку",
                    onClose,
                    Modifier.testTag("donor-close")
                )
            }
            Row(
                Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Tab column width: 180dp on wide windows; 150dp on compact windows when the
                // user's font scale is above 1.15; otherwise 145.5dp.
                val tabsWidth = when {
                    !compactWindow -> 180.dp
                    LocalDensity.current.fontScale > 1.15f -> 150.dp
                    else -> (145.5f).dp
                }
                LazyColumn(
                    Modifier
                        .width(tabsWidth)
                        .fillMaxHeight()
                        .testTag("market-tabs"),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Tabs are keyed by enum name, so each row keeps its state if the tab order
                    // changes.
                    items(MarketTab.entries, key = { it.name }) { tab ->
                        val selected = state.tab == tab
                        Gui106SideTab(
                            tab.title,
                            when (tab) {
                                MarketTab.PROFILE -> "ic_user"
                                MarketTab.MAIN -> "ic_home"
                                MarketTab.HISTORY -> "ic_history"
                                MarketTab.FAVORITES -> "ic_heart"
                                MarketTab.OWN -> "ic_list"
                                MarketTab.INVENTORY -> "ic_shopping_bag"
                            },
                            selected,
                            state.pending == null,
                            Modifier.testTag("market-tab-${tab.name}")
                        ) {
                            // Switching tabs is only requested here; state.tab changes only when a
                            // new state arrives.
                            onAction(MarketAction.Tab(tab))
                        }
                    }
                }
                Column(
                    Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The search and sort bar appears only on the MAIN, FAVORITES and OWN tabs.
                    if (state.tab in setOf(MarketTab.MAIN, MarketTab.FAVORITES, MarketTab.OWN)) {
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            Gui106Action(
                                "Поиск",
                                { searchVisible.value = true },
                                Modifier
                                    .weight(1f)
                                    .testTag("market-search"),
                                state.pending == null,
                                Standalone106Colors.DarkBlue,
                                icon = "ic_search_1"
                            )
                            // Sort(1) is the cheapest-first order and Sort(2) the
                            // most-expensive-first order, matching the asc and desc test tags.
                            Visual03IconButton(
                                "ic_sort_filter",
                                "Сначала дешевле",
                                { onAction(MarketAction.Sort(1)) },
                                Modifier.testTag("market-sort-asc"),
                                state.pending == null
                            )
                            Visual03IconButton(
                                "ic_sort_filter_inverce",
                                "Сначала дороже",
                                { onAction(MarketAction.Sort(2)) },
                                Modifier.testTag("market-sort-desc"),
                                state.pending == null
                            )
                        }
                    }
                    // The profile tab shows summary text instead of the grid. If state.profile is
                    // null, only the spacer is drawn.
                    if (state.tab == MarketTab.PROFILE) {
                        state.profile?.let { p ->
                            Text(p.name, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                            Text("Активных лотов: ${p.activeLots}", color = Color.LightGray)
                            Text("Стоимость лотов: ${p.activeTotal} ₽", color = Color.LightGray)
                        }
                        // Takes the leftover height so the pager, message and progress bar stay at
                        // the bottom, just as they do under the grid.
                        Spacer(Modifier.weight(1f))
                    } else {
                        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                            // Product cards get their compact form when the grid area is shorter
                            // than 210dp.
                            val compactCells = maxHeight < 210.dp
                            // One column per full 300dp of width, clamped to 1..3. For example,
                            // 650dp gives 2 columns, 250dp gives 0 which is raised to 1, and
                            // 1000dp gives 3.
                            val columns = (maxWidth / 300.dp).toInt().coerceIn(1, 3)
                            LazyVerticalGrid(
                                GridCells.Fixed(columns),
                                Modifier
                                    .fillMaxSize()
                                    .testTag("market-products"),
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                // The key joins the lot id with its index, so two entries with the
                                // same id still get distinct keys, as a lazy grid requires.
                                itemsIndexed(
                                    state.products,
                                    key = { index, item -> "${item.id}-$index" }
                                ) { _, product ->
                                    Marketplace106ProductCard(
                                        product,
                                        state,
                                        catalog,
                                        compactCells,
                                        onAction
                                    )
                                }
                                // A full-width empty item is added only when the list is empty and
                                // no request is in flight.
                                if (state.products.isEmpty() && state.pending == null) {
                                    item(span = { GridItemSpan(maxLineSpan) }) {
                                    }
                                }
                            }
                        }
                    }
                    // The pager is shown only when there is more than one page. Pages run from 1
                    // to state.pages, so previous is enabled only above page 1 and next only below
                    // the last page.
                    if (state.pages > 1) {
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            IconButton(
                                onClick = { onAction(MarketAction.Page(state.page - 1)) },
                                modifier = Modifier
                                    .size(48.dp)
                                    .testTag("market-prev"),
                                enabled = state.pending == null && state.page > 1
                            ) {
                            }
                            Text("${state.page} / ${state.pages}", color = Color.White, fontSize = 12.sp)
                            IconButton(
                                onClick = { onAction(MarketAction.Page(state.page + 1)) },
                                modifier = Modifier
                                    .size(48.dp)
                                    .testTag("market-next"),
                                enabled = state.pending == null && state.page < state.pages
                            ) {
                            }
                        }
                    }
                }
            }
            // Server or validation messages are shown under the content, cut to three lines.
            state.message?.let {
                Text(
                    it,
                    Modifier.testTag("donor-error"),
                    Color(0xFFFFB0B7),
                    fontSize = 11.sp,
                    maxLines = 3
                )
            }
            // Shown while a request is pending, the same condition that disables the controls.
            if (state.pending != null) {
                LinearProgressIndicator(Modifier.fillMaxWidth(), Color(0xFFEF3052))
            }
        }
    }
    // The editor opens with the last accepted query. onSubmit returns whether prepare accepted the
    // Search action. Only when it succeeds is the query stored, the editor closed and the action
    // sent; otherwise the stored text stays unchanged and the editor stays open.
    if (searchVisible.value) {
        DonorTextEditor(
            FamilyEdit(null, searchText.value, false, "Поиск предметов"),
            { searchVisible.value = false },
            onSubmit = { text ->
                val action = MarketAction.Search(text)
                val prepared = runCatching { ClientMarketplaceProtocol.prepare(state, action) }.isSuccess
                if (prepared) {
                    searchText.value = text
                    searchVisible.value = false
                    onAction(action)
                }
                prepared
            }
        )
    }
    // A non-null state.detail alone decides whether the lot dialog is shown.
    if (state.detail != null) {
        MarketProductDialog(state, catalog, onAction)
    }
}

/**
 * Chooses a 3D preview for a product and falls back to its catalog entry, then hands both to
 * GameItemImage.
 */
@Composable
fun MarketImage(p: MarketProduct, catalog: Map<Int, InventoryDefinition>, modifier: Modifier) {
    // Returns null when the inventory id is not in the catalog. The image then becomes an empty
    // string and only the product's own model can supply a preview.
    val model = catalog[p.inventoryId]
    // The product's model is used only if it is in 0..65535 and the type is 1 or 3. For example,
    // type 1 with model 400 gives GamePreview(7, 400). Model 70000, or type 2, falls through to
    // the catalog's modelId and renderType.
    val preview = (p.model?.takeIf { it in 0..65535 })?.let {
        when (p.type) {
            1 -> GamePreview(7, it)
            3 -> GamePreview(2, it)
            else -> null
        }
    } ?: model?.modelId?.let { GamePreview(model.renderType, it) }
    GameItemImage(p.name, modifier, model?.image.orEmpty(), preview)
}

/**
 * Bottom-sheet dialog for one lot. It is used for buying, selling, editing price, withdrawing or
 * viewing history, depending on detail.mode. Actions are staged in a local pending value and sent
 * only after confirmation.
 */
@Composable
private fun MarketProductDialog(
    state: MarketplaceState,
    catalog: Map<Int, InventoryDefinition>,
    onAction: (MarketAction) -> Unit
) {
    // Called only when state.detail is non-null; otherwise this throws.
    val detail = requireNotNull(state.detail)
    val product = detail.product
    // Keyed on lot id and mode, so opening another lot or mode resets the count to "1".
    val count = rememberSaveable(product.id, detail.mode) { mutableStateOf("1") }
    val price = rememberSaveable(product.id, detail.mode) {
        // Starts from the lot price, raised to at least 100. For example, a price of 40 starts as
        // "100" and 250 stays "250".
        mutableStateOf(product.price.coerceAtLeast(100).toString())
    }
    // Holds the action waiting for confirmation. This is separate from state.pending, which marks
    // a request already sent.
    val pending = remember(product.id, detail.mode) { mutableStateOf<MarketAction?>(null) }
    // Closes by re-sending the current tab. It does nothing while a request is in flight, so a
    // back press cannot interrupt it.
    val dismiss = { if (state.pending == null) onAction(MarketAction.Tab(state.tab)) }
    // Outside taps are ignored, and the platform default width is off, so the sheet can take the
    // width set below.
    Dialog(
        onDismissRequest = dismiss,
        properties = DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false)
    ) {
        val view = LocalView.current
        // Let the keyboard resize the dialog and keep the system bars hidden
        DisposableEffect(view) {
            // The dialog's window is reached through the DialogWindowProvider parent. If none is
            // found, the window is left unchanged.
            val window = (view.parent as? DialogWindowProvider)?.window
            if (window != null) {
                @Suppress("DEPRECATION")
                run {
                    // Android ignores the adjust-resize soft-input mode on a window flagged
                    // fullscreen, so the flag is cleared first. The bars are then hidden through
                    // systemUiVisibility instead.
                    window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
                    window.decorView.systemUiVisibility =
                        (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                                View.SYSTEM_UI_FLAG_FULLSCREEN or
                                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
                }
            }
            onDispose { }
        }
        BoxWithConstraints(
            Modifier
                .fillMaxSize()
                .safeContentPadding()
                .imePadding()
                .padding(8.dp),
            contentAlignment = Alignment.BottomCenter
        ) {
            Surface(
                Modifier
                    .widthIn(max = 620.dp)
                    .fillMaxWidth(0.97f)
                    .heightIn(max = maxHeight),
                RoundedCornerShape(topStart = 6.dp, topEnd = 6.dp),
                Standalone106Colors.Panel
            ) {
                Column(
                    Modifier
                        .padding(12.dp)
                        .testTag("market-form")
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                        Box(
                            Modifier
                                .width(165.dp)
                                .height(4.dp)
                                .background(Color.White, RoundedCornerShape(5.dp))
                        )
                    }
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(15.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        Gui106ItemFrame(Modifier.size(116.dp)) {
                            MarketImage(
                                product,
                                catalog,
                                Modifier
                                    .fillMaxSize()
                                    .padding(4.dp)
                                    .testTag("market-detail-preview")
                            )
                        }
                        Column(
                            Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            Text(
                                product.name,
                                Modifier.fillMaxWidth(),
                                Color.White,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold
                            )
                            catalog[product.inventoryId]?.description
                                ?.takeIf { it.isNotBlank() }
                                ?.let {
                                    Text(
                                        it,
                                        Modifier.fillMaxWidth(),
                                        Color.LightGray,
                                        fontSize = 12.sp
                                    )
                                }
                        }
                    }
                    Text("Лот #${product.id} · ${product.amount} шт.", color = Color.LightGray, fontSize = 12.sp)
                    // The lot price is shown as fixed text only for BUY and HISTORY; SELL and EDIT
                    // show an editable price field instead.
                    if (detail.mode == MarketMode.BUY || detail.mode == MarketMode.HISTORY) {
                        Text("Цена: ${product.price} ₽", color = Color.White)
                    }
                    if (product.seller.isNotBlank()) {
                        Text(product.seller, color = Color.LightGray, fontSize = 12.sp)
                    }
                    // HISTORY is read-only. Otherwise BUY shows only the count, EDIT only the
                    // price, and SELL both.
                    if (detail.mode != MarketMode.HISTORY) {
                        if (detail.mode != MarketMode.EDIT) {
                            MarketNumberField(
                                "Количество",
                                count.value,
                                { count.value = it },
                                "market-count",
                                state.pending == null
                            )
                        }
                        if (detail.mode != MarketMode.BUY) {
                            MarketNumberField(
                                "Цена за штуку, ₽",
                                price.value,
                                { price.value = it },
                                "market-price",
                                state.pending == null
                            )
                        }
                        // Built anew on every recomposition from the current text. Text that
                        // cannot be parsed becomes 0; for example, an emptied count field gives
                        // amount 0.
                        val action = MarketAction.Submit(
                            count.value.toIntOrNull() ?: 0,
                            price.value.toIntOrNull() ?: 0
                        )
                        // prepare serves as the validator: any exception disables the submit
                        // button, and the reason is not shown.
                        val prepared = runCatching { ClientMarketplaceProtocol.prepare(state, action) }.isSuccess
                        Marketplace106Action(
                            when (detail.mode) {
                                MarketMode.BUY -> "Купить"
                                MarketMode.SELL -> "Выставить лот"
                                else -> "Изменить цену"
                            },
                            { pending.value = action },
                            Modifier.fillMaxWidth(),
                            prepared,
                            Standalone106Colors.Green,
                            "market-submit",
                            10f
                        )
                        if (detail.mode == MarketMode.EDIT) {
                            Marketplace106Action(
                                "Снять лот и вернуть предметы",
                                { pending.value = MarketAction.Withdraw(product.id) },
                                Modifier.fillMaxWidth(),
                                state.pending == null && !state.financialUnknown,
                                tag = "market-withdraw"
                            )
                        }
                    }
                    state.message?.let {
                        Text(it, color = Color(0xFFFFBAC2), fontSize = 12.sp)
                    }
                    Marketplace106Action(
                        "К списку",
                        dismiss,
                        Modifier.fillMaxWidth(),
                        state.pending == null,
                        Standalone106Colors.DarkBlue,
                        "market-form-back",
                        10f
                    )
                }
            }
        }
    }
    // The confirmation shows when an action is staged. It re-runs prepare against the latest
    // state, so a state change after staging can disable confirming.
    pending.value?.let { action ->
        val message = when (action) {
            is MarketAction.Submit -> {
                // A purchase is charged at the lot's own price, not the hidden price field. The
                // total is computed in Long so large products do not overflow Int; for example, 3
                // × 1500 gives 4500.
                val price = if (detail.mode == MarketMode.BUY) product.price else action.price
                "${product.name}: ${action.amount} шт. × $price ₽ = ${price.toLong() * action.amount} ₽. " +
                    "Действие выполнит сервер."
            }

            else -> "Предметы лота #${product.id} будут возвращены сервером в инвентарь."
        }
        DonorConfirmation(
            "Подтверждение",
            message,
            runCatching { ClientMarketplaceProtocol.prepare(state, action) }.isSuccess,
            { pending.value = null },
            {
                // The staged action is cleared before sending, so the confirmation closes whatever
                // the result.
                pending.value = null
                onAction(action)
            }
        )
    }
}

/**
 * Numeric input backed by a platform EditText, which reports each edit through onChange.
 */
@Composable
private fun MarketNumberField(
    title: String,
    value: String,
    onChange: (String) -> Unit,
    tag: String,
    enabled: Boolean
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(title, color = Color.LightGray, fontSize = 12.sp)
        // The factory runs once per view, so value is applied only as the initial text. Later
        // changes to value are not pushed into the field, and update only syncs the enabled flag.
        AndroidView(
            factory = { context ->
                EditText(context).apply {
                    this.tag = tag
                    isSingleLine = true
                    // A plain number class accepts only digits, with no sign or decimal point, so
                    // negative values cannot be typed.
                    inputType = android.text.InputType.TYPE_CLASS_NUMBER
                    setTextColor(android.graphics.Color.WHITE)
                    textSize = 16f
                    // The no-extract and no-fullscreen flags keep the keyboard from covering the
                    // dialog with a full-screen editor in landscape.
                    imeOptions = EditorInfo.IME_ACTION_DONE or EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_FLAG_NO_FULLSCREEN
                    // Up to 10 digits are allowed, but anything above Int.MAX_VALUE, such as
                    // 9999999999, parses to null and is used as 0.
                    filters = arrayOf(InputFilter.LengthFilter(10))
                    setText(value)
                    // A null Editable is reported as an empty string.
                    doAfterTextChanged { onChange(it?.toString().orEmpty()) }
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .border(1.dp, Color(0xFF59616F), RoundedCornerShape(5.dp))
                .testTag(tag),
            update = { it.isEnabled = enabled }
        )
    }
}
