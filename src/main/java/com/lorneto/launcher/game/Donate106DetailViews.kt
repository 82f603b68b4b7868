/*
 * Compose screens for three donate detail views: a car with colour choice and spec bars, a pack or
 * VIP bundle with its contents list, and a services grid with one selected service. Each screen
 * takes a DonateItem and a DonateGuiState and asks the state for the price. Each one enables its
 * buy button only when ready is true, the item supports purchase and its limit entry is not zero.
 * The public entry points read LocalDonate106 through checkNotNull, so a value must be provided
 * above them. The services view keeps the selected id in saveable state and passes a setter down
 * to the grid tiles.
 */
package com.lorneto.launcher.game

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorneto.launcher.core.game.DonateCarColor
import com.lorneto.launcher.core.game.DonateGuiState
import com.lorneto.launcher.core.game.DonateItem
import java.util.Locale

// Shows the car card of the donate detail screen: the car name, the colour list,
// the spec rows, the price and the buy button, laid out over the card's box.
@Composable
private fun BoxWithConstraintsScope.Donate106CarViewContent(
    metrics: Donate106Metrics,
    onBack: () -> Unit,
    density: Density,
    state: DonateGuiState,
    item: DonateItem,
    color: DonateCarColor,
    ready: Boolean,
    onBuy: () -> Unit,
    colors: List<DonateCarColor>,
    onColor: (DonateCarColor) -> Unit,
) {
    // statsWidth is shared by the stats panel, the struck-through price and the buy button, which
    // all sit at TopEnd with a -25dp offset. contentEnd reserves that width plus the 25dp, so the
    // centred name and art column stays clear of them.
    val statsWidth = metrics.dp(100f)
    val contentStart = 30.dp + metrics.dp(23f)
    val contentEnd = 25.dp + statsWidth

    // The column fills the box inside that padding. The art gets all the height the name label
    // leaves, through weight(1f).
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(start = contentStart, top = 10.dp, end = contentEnd),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Blank parts are dropped before joining, so a title "X" with an empty subtitle gives "X"
        // with no trailing space.
        Donate106Label(
            text = donateText(listOf(item.title, item.subtitle).filter { it.isNotBlank() }.joinToString(" ")),
            modifier = Modifier.fillMaxWidth().testTag("donate-car-name"),
            size = metrics.sp(10f),
            align = TextAlign.Center,
            maxLines = 2,
        )
        DonateProductArt(item, Modifier.fillMaxWidth().weight(1f), color)
    }

    // The back button is declared after the art column, so it draws above it wherever the two
    // overlap.
    Donate106Back(onBack, "donate-detail-close", Modifier.offset(x = 30.dp, y = 10.dp))

    // The colour column starts metrics.dp(23f) below the back button's 10dp top and runs to the
    // bottom of the box. Its height is clamped to zero when the box is shorter than that offset.
    Column(
        modifier = Modifier
            .offset(x = 30.dp, y = 10.dp + metrics.dp(23f))
            .width(metrics.dp(90f))
            .height((maxHeight - 10.dp - metrics.dp(23f)).coerceAtLeast(0.dp))
            .padding(bottom = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Because the width is unbounded, a label wider than the 27-unit box overflows on both
        // sides instead of being cut, and it stays centred on the tile column.
        Box(modifier = Modifier.width(metrics.dp(27f)).wrapContentWidth(unbounded = true)) {
            Donate106Label("ЦВЕТ", size = metrics.sp(9f), align = TextAlign.Center, maxLines = 1)
        }
        LazyColumn(
            modifier = Modifier.weight(1f).testTag("donate-colors"),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // LazyColumn keys must be unique, so no two colours in the list may share a gameColor.
            items(colors, key = { it.gameColor }) { option ->
                val disabled = colors.size < 2
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(metrics.dp(27f))
                        .border(
                            1.dp,
                            when {
                                // Disabled is checked first, so a lone selected colour gets a grey
                                // border, not the green one.
                                disabled -> Donate106Colors.Gray
                                option == color -> Standalone106Colors.Green
                                else -> Donate106Colors.White
                            },
                            Donate106Shape,
                        )
                        .clickable(enabled = ready && !disabled) { onColor(option) },
                    contentAlignment = Alignment.Center,
                ) {
                    Donate106Label(
                        text = "${option.gameColor}",
                        size = metrics.sp(10f),
                        color = if (disabled) Donate106Colors.Gray else Donate106Colors.White,
                        align = TextAlign.Center,
                    )
                }
            }
        }
    }

    // The leftover height is split into four equal gaps. The stats panel sits at gap, the
    // struck-through price at 2·gap + priceSlot + 4dp, and the buy button at 3·gap + priceSlot +
    // priceFontHeight + 4dp. If maxHeight were 300dp and the three heights came to 120dp, 10dp and
    // 28dp, then gap = (300−120−10−28−12)/4 = 32.5dp and buyTop = 97.5 + 120 + 10 + 4 = 231.5dp.
    val priceSlot = metrics.dp(120f)
    // The price text height is multiplied by the user font scale, so larger system text pushes the
    // buy button further down.
    val priceFontHeight = metrics.dp(10f) * density.fontScale
    val buyButtonHeight = metrics.dp(28f)
    val gap = ((maxHeight - priceSlot - priceFontHeight - buyButtonHeight - 12.dp) / 4f)
        .coerceAtLeast(0.dp)
    val buyTop = gap * 3f + priceSlot + priceFontHeight + 4.dp
    // The button is lifted by the amount 48dp exceeds its drawn height. A 28dp drawn height gives
    // a 20dp lift, and the value is never negative.
    val extraHeight = (48.dp - buyButtonHeight).coerceAtLeast(0.dp)
    DonatePanel(
        "bg_rectangle_gray_cr5_t1_white_gradient",
        Modifier.width(statsWidth).height(priceSlot).align(Alignment.TopEnd).offset(x = (-25).dp, y = gap),
    ) {
        Column(
            modifier = Modifier.fillMaxSize().padding(12.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start,
        ) {
            // Each label is paired with the unit that is appended to its value.
            val stats = listOf("СКОРОСТЬ" to "км/ч", "УСКОРЕНИЕ" to "сек", "ВМЕСТИМОСТЬ" to "чел.", "БАГАЖНИК" to "кг")
            // Index-aligned with stats and with the order of item.specs.
            val maxes = listOf(350f, 20f, 10f, 7800f)
            // specs may be shorter than stats. getOrNull then yields null, which shows a dash and
            // an empty bar.
            stats.forEachIndexed { index, pair ->
                val spec = item.specs.getOrNull(index)
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Donate106StatsRow(pair.first, spec?.let { "$it ${pair.second}" } ?: "—")
                    // The bar fill is the spec divided by its maximum and clamped to 0..1. A speed
                    // of 175 gives 175/350 = 0.5, half a bar, and 500 gives a full bar.
                    val progress = spec?.let { it / maxes[index] }?.coerceIn(0f, 1f) ?: 0f
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(metrics.dp(6f))
                            .background(Donate106Colors.Blue, RoundedCornerShape(3.dp)),
                    ) {
                        Box(
                            Modifier
                                .fillMaxWidth(progress)
                                .fillMaxHeight()
                                .background(DonateGold, RoundedCornerShape(3.dp)),
                        )
                    }
                }
            }
        }
    }

    // The base price is struck through whenever the price for this colour differs from it, whether
    // it is lower or higher.
    if (state.price(item, color) != item.basePrice) {
        Text(
            donateNumber(item.basePrice) + " YC",
            color = Donate106Colors.White,
            fontSize = metrics.sp(7f),
            textDecoration = TextDecoration.LineThrough,
            textAlign = TextAlign.Center,
            lineHeight = metrics.sp(10f),
            modifier = Modifier.width(statsWidth).align(Alignment.TopEnd).offset(x = (-25).dp, y = gap * 2f + priceSlot + 4.dp),
        )
    }
    // The label always shows the colour-specific price. A missing limits entry defaults to 1 and
    // counts as buyable, and only an explicit 0 disables the button.
    DonateActionButton(
        label = donateNumber(state.price(item, color)) + " YC",
        enabled = ready && item.purchaseSupported && (state.limits[item.id] ?: 1) != 0,
        tag = "donate-buy",
        visualHeight = 28f,
        onClick = onBuy,
        modifier = Modifier.width(statsWidth).align(Alignment.TopEnd).offset(x = (-25).dp, y = buyTop - extraHeight),
    )
}

// Lays out a label and a value side by side and shrinks their font size until they fit.
@Composable
private fun Donate106StatsRow(label: String, value: String) {
    // Fitting is done during composition: both strings are measured at the current size, and the
    // size drops by 0.25sp until label + value + 2px fits the row width in pixels.
    val metrics = checkNotNull(LocalDonate106.current)
    val measurer = rememberTextMeasurer()
    val baseStyle = LocalTextStyle.current
    BoxWithConstraints(Modifier.fillMaxWidth().height(metrics.dp(12f))) {
        // The loop only runs above 5sp. Starting at 7 it tries 7, 6.75 … 5.25, and if none of
        // these fits it leaves with 5sp, which is used without being measured. A start at or below
        // 5 is used as it is.
        var fontSize = metrics.sp(7f).value
        while (fontSize > 5f) {
            val style = baseStyle.copy(
                fontSize = fontSize.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.sp,
            )
            val labelWidth = measurer.measure(label, style).size.width
            val valueWidth = measurer.measure(value, style).size.width
            if (labelWidth + valueWidth + 2 <= constraints.maxWidth) break
            fontSize -= 0.25f
        }
        // SpaceBetween pins the label to the left edge and the value to the right, both at the
        // fitted size.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Donate106Label(
                label,
                size = fontSize.sp,
                maxLines = 1,
            )
            Donate106Label(
                value,
                size = fontSize.sp,
                maxLines = 1,
            )
        }
    }
}

// Pack detail screen: the back control, the product heading and artwork, the price and
// buy button, and the contents panel with its scrollable list.
@Composable
fun Donate106PackView(
    item: DonateItem,
    catalog: List<DonateItem>,
    state: DonateGuiState,
    ready: Boolean,
    onBack: () -> Unit,
    onBuy: () -> Unit,
    showBack: Boolean = true
) {
    // This throws unless a LocalDonate106 value is provided above this composable.
    val units = checkNotNull(LocalDonate106.current)
    // The 14dp padding is applied before BoxWithConstraints measures, so maxWidth and maxHeight
    // below are already inside it.
    BoxWithConstraints(
        Modifier.fillMaxSize()
            .testTag("donate-pack-preview")
            .padding(14.dp)
    ) {
        val contentArea = maxHeight
        // The row width after the units.dp(35f) start padding is split into 40% for the product
        // column and 60% minus the 30dp spacing for the panel. With 500dp this gives 200dp + 30dp
        // + 270dp.
        val rowWidth = (maxWidth - units.dp(35f)).coerceAtLeast(0.dp)
        val explicitWidth = rowWidth * 0.4f
        val explicitWidthBudget = (rowWidth * 0.6f - 30.dp).coerceAtLeast(0.dp)
        // With showBack false nothing is drawn here, but the row keeps its start padding.
        if (showBack) Donate106Back(onBack, "donate-detail-close")
        Row(
            Modifier.fillMaxSize().padding(start = units.dp(35f)),
            horizontalArrangement = Arrangement.spacedBy(30.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                Modifier.width(explicitWidth)
                    .fillMaxHeight(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(buildAnnotatedString {
                    // For type 3 the heading is a fixed white word followed by the title in red. A
                    // leading pack word is removed in either case, and the rest is uppercased with
                    // Locale.ROOT, so the result does not depend on the device locale.
                    if (item.type == 3) {
                        withStyle(SpanStyle(color = Color.White)) { append("НАБОР ") }
                        withStyle(SpanStyle(color = DonateRed)) {
                            append(donateText(item.title).removePrefix("Набор ").removePrefix("НАБОР ").uppercase(Locale.ROOT))
                        }
                    } else {
                        // Other types use the description as the heading, falling back to title
                        // and subtitle when it is blank.
                        append(donate106StyledText(item.description.ifBlank { "${item.title} ${item.subtitle}" }))
                    }
                },
                    Modifier.fillMaxWidth()
                        .padding(bottom = 10.dp)
                        .testTag("donate-pack-heading"),
                    textAlign = TextAlign.Center, maxLines = 3,
                    fontSize = units.sp(11f), lineHeight = units.sp(14f),
                    color = Color.White, fontWeight = FontWeight.Bold)
                DonateProductArt(item, Modifier.fillMaxWidth().weight(1f))
                // Unlike the car view, the base price is struck through only when the sales entry
                // for this id is above zero. A missing entry counts as 0.
                if ((state.sales[item.id] ?: 0) > 0) {
                    Text("${donateNumber(item.basePrice)} YC",
                        fontSize = units.sp(10f), lineHeight = units.sp(13f),
                        color = Color.White, textDecoration = TextDecoration.LineThrough)
                }
                // An unsupported item shows a fixed unavailable label instead of a price, and the
                // basket flag follows the same condition.
                val price = if (item.purchaseSupported) "${donateNumber(state.price(item))} YC" else "Недоступно"
                val buyEnabled = ready && item.purchaseSupported && (state.limits[item.id] ?: 1) != 0
                // The button is units.dp(80f) wide but never wider than its column.
                DonateActionButton(price, onBuy, Modifier.width(units.dp(80f).coerceAtMost(explicitWidth)),
                    buyEnabled, tag = "donate-buy", basket = item.purchaseSupported)
            }
            DonatePanel("bg_rectangle_gray_cr5_t1_white_gradient",
                Modifier.width(explicitWidthBudget)
                    .heightIn(max = contentArea)
                    .testTag("donate-pack-panel")
            ) {
                Column(Modifier.fillMaxWidth().padding(10.dp), verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start) {
                    // Type 9 gets a VIP heading, and every other type gets the pack-contents
                    // heading.
                    Donate106Label(if (item.type == 9) "ПРЕИМУЩЕСТВА VIP"
                        else "СОСТАВ НАБОРА",
                        Modifier.fillMaxWidth().padding(start = 20.dp, bottom = 10.dp),
                        size = units.sp(10f), align = TextAlign.Center)
                    val contentsState = rememberLazyListState()
                    // The list height cap subtracts the panel's 10dp padding on both sides and a
                    // further units.dp(26f), and it is clamped at zero.
                    Box(Modifier.fillMaxWidth()
                        .heightIn(max = (contentArea - 20.dp - units.dp(26f)).coerceAtLeast(0.dp))
                        .padding(start = 4.dp)
                    ) {
                        LazyColumn(
                            modifier = Modifier.fillMaxWidth().padding(end = 10.dp).testTag("donate-pack-contents"),
                            state = contentsState,
                            verticalArrangement = Arrangement.spacedBy(units.dp(4f))) {
                                // For type 9 the description stays out of the list. For other
                                // types it becomes the first row.
                                if (item.type != 9 && item.description.isNotBlank()) {
                                    item { Donate106Label(donateText(item.description), size = units.sp(9f)) }
                                }
                                // One row per child, keyed by its index in the pack.
                                items(item.children.indices.toList(), key = { it }) { index ->
                                    Donate106PackEntry(item.children[index], catalog, units)
                                }
                                // The fallback row appears only when there are no children and no
                                // description. A type 9 item with a description but no children
                                // therefore shows an empty list.
                                if (item.children.isEmpty() && item.description.isBlank()) {
                                    item { Donate106Label(
                                        "Серверный каталог не содержит описания состава.",
                                        size = units.sp(9f)) }
                                }
                            }
                        // matchParentSize lets the scrollbar overlay the list's box without
                        // changing its size. The list's 10dp end padding leaves room for it.
                        Donate106ListScrollbar(
                            contentsState,
                            Modifier.matchParentSize(),
                            "donate-pack-scrollbar"
                        )
                    }
                }
            }
        }
    }
}

// Services list: picks the selected item (falling back to the first one), shows an
// unavailable page when the catalog is empty, and lays out the services content.
@Composable
fun Donate106ServicesView(
    items: List<DonateItem>,
    state: DonateGuiState,
    ready: Boolean,
    onBuy: (DonateItem) -> Unit,
) {
    val metrics = checkNotNull(LocalDonate106.current)
    // Starts as null and survives recreation. While it is null, or names an id no longer in items,
    // the first item is shown as current.
    var selected by rememberSaveable { mutableStateOf<Int?>(null) }
    val current = items.firstOrNull { it.id == selected } ?: items.firstOrNull()
    // An empty catalog gets the unavailable page with a no-op back action, and the function
    // returns before any layout.
    if (current == null) {
        DonateUnavailablePage(
            title = "Услуги",
            message = "Серверный каталог не содержит доступных услуг.",
            button = null,
            onBack = {},
        )
        return
    }
    BoxWithConstraints(Modifier.fillMaxSize().testTag("donate-services")) {
        // onSelect writes the saved id, which recomposes this view with the new current item.
        Donate106ServicesContent(
            current,
            state,
            ready,
            onBuy,
            metrics,
            items,
            selected = selected,
            onSelect = { selected = it },
        )
    }
}

// Content of the services view: the current product card on the left and a
// panel with a two-column grid of service tiles and a scrollbar on the right.

@Composable
private fun BoxWithConstraintsScope.Donate106ServicesContent(
    current: DonateItem,
    state: DonateGuiState,
    ready: Boolean,
    onBuy: (DonateItem) -> Unit,
    m: Donate106Metrics,
    items: List<DonateItem>,
    selected: Int?,
    onSelect: (Int) -> Unit,
) {
    // The horizontal padding 55 + 40 plus the 30dp spacing makes the 125dp. With maxWidth 900dp:
    // tile = 200dp, left = max(360 − 55, 200) = 305dp, right = 900 − 125 − 305 = 470dp.
    // contentHeight removes the 18dp top and 15dp bottom padding.
    val tileWidth = maxWidth / 4.5f
    val leftWidth = (maxWidth * 0.4f - 55.dp).coerceAtLeast(tileWidth)
    val rightWidth = (maxWidth - 125.dp - leftWidth).coerceAtLeast(0.dp)
    val contentHeight = (maxHeight - 33.dp).coerceAtLeast(0.dp)
    Row(
        Modifier
            .fillMaxSize()
            .padding(start = 55.dp, top = 18.dp, end = 40.dp, bottom = 15.dp),
        horizontalArrangement = Arrangement.spacedBy(30.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            Modifier.width(leftWidth).fillMaxHeight(),
            contentAlignment = Alignment.TopStart,
        ) {
            // The card is one tile wide inside the left box, and clicking it buys the current item
            // rather than changing the selection.
            Donate106ProductCard(
                item = current,
                state = state,
                ready = ready,
                modifier = Modifier.width(tileWidth).fillMaxHeight(),
                onClick = { onBuy(current) },
                tag = "donate-service-current",
                buttonTag = "donate-service-buy",
            )
        }
        DonatePanel(
            "bg_rectangle_gray_cr5_t1_white_gradient",
            Modifier
                .width(rightWidth)
                .heightIn(max = contentHeight)
                .testTag("donate-services-panel"),
        ) {
            Column(
                Modifier.fillMaxWidth().padding(10.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Donate106Label(
                    "СПИСОК УСЛУГ",
                    Modifier.fillMaxWidth().padding(end = 20.dp, bottom = 10.dp),
                    m.sp(10f), align = TextAlign.Center,
                )
                val gridState = rememberLazyGridState()
                Box(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(max = (contentHeight - 20.dp - m.dp(26f)).coerceAtLeast(0.dp))
                        .padding(end = 4.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Service ids are used as item keys, so they must be unique within items.
                    LazyVerticalGrid(
                        GridCells.Fixed(2),
                        Modifier.fillMaxWidth().padding(end = 10.dp).testTag("donate-service-list"),
                        state = gridState,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        items(items, key = { it.id }) { item ->
                            Donate106ServiceChoice(item.title, item.id == current.id, "donate-service-select-${item.id}") { onSelect(item.id) }
                        }
                    }
                    // The 2 passed here matches the GridCells.Fixed(2) column count.
                    Donate106GridScrollbar(
                        gridState,
                        2,
                        Modifier.matchParentSize(),
                        "donate-services-scrollbar",
                    )
                }
            }
        }
    }
}

// Service choice tab: a painted panel shifted down by 6dp with a full-size
// clickable hit area laid over it.
@Composable
private fun Donate106ServiceChoice(label: String, active: Boolean, tag: String, onClick: () -> Unit) {
    // The measure policy is remembered per metrics instance, and it expects exactly two children
    // in order: the painted panel, then the clickable box.
    val m = checkNotNull(LocalDonate106.current)
    remember(m) {
        MeasurePolicy { measures, constraints ->
            val caption = measures[0].measure(constraints.copy(minHeight = 0))
            // The hit box is forced to the panel's width, and its own heightIn gives it at least
            // 48dp.
            val button = measures[1].measure(
                constraints.copy(
                    minWidth = caption.width,
                    maxWidth = caption.width,
                    minHeight = 0
                )
            )
            // The height is the larger of the panel plus its shift and the hit box. A 60px panel
            // with a 12px shift gives 72px, so a 96px hit box sets the height to 96px.
            layout(
                caption.width,
                maxOf(caption.height + m.dp(6f).roundToPx(), button.height)
            ) {
                caption.place(0, m.dp(6f).roundToPx())
                // The hit box is placed last, so it draws above the panel and receives the
                // touches.
                button.place(0, 0)
            }
        }
    }.let { popupPolicy ->
        Layout(
            {
                DonatePanel(
                    if (active) "bg_rectangle_yellow_hgr_cr8" else "bg_rectangle_gray_cr8",
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = m.dp(20f))
                ) {
                    Donate106Label(
                        label.uppercase(Locale.ROOT),
                        Modifier
                            .fillMaxWidth()
                            .padding(3.dp)
                            .testTag("$tag-label"),
                        m.sp(9f),
                        if (active) DonateBlack else Color.White,
                        false,
                        TextAlign.Center,
                        3
                    )
                }
                // The empty box carries the tag, semantics and click. It exposes the label as its
                // description and reports the active state as selected, with the Tab role.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .testTag(tag)
                        .semantics {
                            contentDescription = label
                            selected = active
                        }
                        .clickable(
                            role = Role.Tab,
                            onClick = onClick
                        )
                )
            },
            Modifier,
            popupPolicy
        )
    }
}

/**
 * Internal entry for the car detail screen: it reads the metrics and density locals and passes
 * them with all its arguments into the card layout, inside a constraints box that fills the
 * screen.
 */
@Composable
internal fun Donate106CarView(
    item: DonateItem,
    state: DonateGuiState,
    color: DonateCarColor,
    colors: List<DonateCarColor>,
    ready: Boolean,
    onColor: (DonateCarColor) -> Unit,
    onBack: () -> Unit,
    onBuy: () -> Unit,
) {
    val metrics = checkNotNull(LocalDonate106.current)
    // Density is passed on so the card can scale the price text height by the user font scale.
    val density = LocalDensity.current
    BoxWithConstraints(Modifier.fillMaxSize().testTag("donate-car-preview")) {
        Donate106CarViewContent(metrics, onBack, density, state, item, color, ready, onBuy, colors, onColor)
    }
}

/**
 * Corner shape for the colour tile borders.
 */
private val Donate106Shape = RoundedCornerShape(5.dp)

@Composable
private fun Donate106Back(onBack: () -> Unit, tag: String, modifier: Modifier = Modifier) =
    DonateIconButton("ic_previous", "Назад к товарам", onBack, modifier, tag)

// One row of a pack's contents: the child's title and its count.
@Composable
private fun Donate106PackEntry(childId: Int, catalog: List<DonateItem>, units: Donate106Metrics) {
    // Each row searches the catalog by id, so every lookup walks the list until it finds a match.
    val child = catalog.firstOrNull { it.id == childId }
    // A count above 1 is appended, so a title "X" with count 3 shows "X ×3". A child missing from
    // the catalog shows as "#" followed by its id.
    Donate106Label(child?.let { donateText(if (it.count > 1) "${it.title} ×${it.count}" else it.title) } ?: "#$childId", Modifier.fillMaxWidth(), units.sp(9f))
}
