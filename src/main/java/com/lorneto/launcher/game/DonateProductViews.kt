/*
 * Renders the donate shop's detail screens in Compose: a car preview with colour choice and spec
 * bars, a pack view listing its children, a services view with a selectable list, and a generic
 * unavailable page. Each public view first checks LocalDonate106 and, if it holds a value, hands
 * the whole screen to the matching Donate106 view and returns. Prices always come from
 * DonateGuiState.price, and every buy button is enabled only when the caller's ready flag,
 * item.purchaseSupported and the item's entry in state.limits all allow it. Callers own all state
 * except the services selection, which is kept here with rememberSaveable. User actions leave
 * through the onBack, onBuy and onColor callbacks.
 */
package com.lorneto.launcher.game

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorneto.launcher.core.game.DonateCarColor
import com.lorneto.launcher.core.game.DonateShopPresentation
import com.lorneto.launcher.core.game.DonateGuiState
import com.lorneto.launcher.core.game.DonateItem

/**
 * Shows a car with a colour column on the left, title and art in the middle, and a right panel
 * with four spec bars, prices and the buy button. The selected colour only arrives as a parameter
 * and changes only through onColor, so the caller must pass the new colour back before the frame,
 * art and price update.
 */
@Composable
@Suppress("CyclomaticComplexMethod")
fun DonateCarView(
    item: DonateItem,
    state: DonateGuiState,
    color: DonateCarColor,
    colors: List<DonateCarColor>,
    ready: Boolean,
    onColor: (DonateCarColor) -> Unit,
    onBack: () -> Unit,
    onBuy: () -> Unit,
) {
    // The 1.06 layout takes over whenever its metrics are provided.
    LocalDonate106.current?.let {
        Donate106CarView(item, state, color, colors, ready, onColor, onBack, onBuy)
        // Returning here stops the default layout below from also being emitted after the
        // alternative one.
        return
    }
    BoxWithConstraints(Modifier.fillMaxSize().testTag("donate-car-preview")) {
        // Width picks the compact mode. At a maxWidth of 640.dp compact is true, so the colour
        // column is 92.dp, the right panel 138.dp and the title 15.sp. At 800.dp these become
        // 124.dp, 176.dp and 21.sp.
        val compact = maxWidth < 700.dp
        val panelWidth = if (compact) 138.dp else 176.dp
        Row(
            Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // This column has a fixed width, so its colour list scrolls inside it while the middle
            // column takes the remaining width through weight.
            Column(
                Modifier.width(if (compact) 92.dp else 124.dp).fillMaxHeight(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                DonateIconButton(
                    "ic_previous",
                    "Назад к товарам",
                    onBack,
                    tag = "donate-detail-close",
                )
                Text("ЦВЕТ", color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                LazyColumn(
                    Modifier.weight(1f).testTag("donate-colors"),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // Rows are keyed by gameColor, so every colour in the list needs a distinct
                    // gameColor, because lazy lists reject duplicate keys.
                    items(colors, key = { it.gameColor }) { entry ->
                        DonateCarColorCard(entry, onColor, color, state, item)
                    }
                }
            }
            Column(
                Modifier.weight(1f).fillMaxHeight(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    donateText("${item.title} ${item.subtitle}"),
                    color = Color.White,
                    fontSize = if (compact) 15.sp else 21.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    maxLines = 2,
                )
                // The art receives the selected colour, so it follows each colour change the
                // caller applies.
                DonateProductArt(item, Modifier.fillMaxWidth().weight(1f), color)
            }
            Column(
                Modifier.width(panelWidth).fillMaxHeight(),
                verticalArrangement = Arrangement.spacedBy(5.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                DonatePanel(
                    "bg_rectangle_gray_cr5_t1_white_gradient",
                    Modifier.fillMaxWidth().weight(1f),
                ) {
                    Column(
                        Modifier.fillMaxSize().padding(9.dp).verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(7.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // The labels, units and maxima lists are read with the same index as
                        // item.specs, so their order must match the spec positions. If there are
                        // fewer than four specs, the missing ones show "—" and an empty bar. A
                        // speed of 175 against 350 fills half the bar, and a trunk of 9000 against
                        // 7800 shows a full bar.
                        val labels = listOf("Скорость", "Ускорение", "Вместимость", "Багажник")
                        val units = listOf("км/ч", "сек", "чел.", "кг")
                        val maxima = listOf(350f, 20f, 10f, 7800f)
                        repeat(4) { spec ->
                            val value = item.specs.getOrNull(spec)
                            Row(
                                Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.Top,
                            ) {
                                Text(labels[spec], color = Color.White, fontSize = 10.sp)
                                Text(
                                    value?.let { "$it ${units[spec]}" } ?: "—",
                                    color = Color.White,
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.Bold,
                                )
                            }
                            // Bar fill is the spec relative to its scale maximum, clamped to 0..1.
                            val progress = if (value != null) {
                                (value / maxima[spec]).coerceIn(0f, 1f)
                            } else {
                                0f
                            }
                            LinearProgressIndicator(
                                { progress },
                                Modifier.fillMaxWidth().height(4.dp),
                                color = DonateGold,
                                trackColor = Color(0xFF181818),
                            )
                        }
                    }
                }
                // The price depends on the colour as well as the item, so it is recomputed
                // whenever a different colour is selected.
                val price = state.price(item, color)
                // Any difference from basePrice, in either direction, shows the base price struck
                // through above the buy button.
                if (price != item.basePrice) {
                    Text(
                        "${donateNumber(item.basePrice)} Y-Coin",
                        color = Color.LightGray,
                        fontSize = 11.sp,
                        textDecoration = TextDecoration.LineThrough,
                    )
                }
                // The gameColor note appears only for colours not marked standard.
                if (!color.standard) {
                    Text(
                        "Выбран цвет ${color.gameColor}",
                        color = DonateGold,
                        fontSize = 10.sp,
                    )
                }
                // limits[item.id] is compared with 0, so an item with no entry in limits (null)
                // still counts as buyable. Only an explicit 0 disables the button.
                DonateActionButton(
                    "${donateNumber(price)} Y-Coin",
                    onBuy,
                    Modifier.fillMaxWidth(),
                    ready && item.purchaseSupported && state.limits[item.id] != 0,
                    tag = "donate-buy",
                )
                // Only the purchaseSupported case gets an explanation. A limit of 0 or ready being
                // false also disables the button, but without any text.
                if (!item.purchaseSupported) {
                    Text(
                        "Покупка недоступна на текущем сервере.",
                        color = Color.LightGray,
                        fontSize = 10.sp,
                    )
                }
            }
        }
    }
}

/**
 * Shows a pack with the back button, then a column of title, art, price and buy button, then a
 * wider panel listing the description and each child with its quantity.
 */
@Composable
@Suppress("CyclomaticComplexMethod")
fun DonatePackView(
    item: DonateItem,
    catalog: List<DonateItem>,
    state: DonateGuiState,
    ready: Boolean,
    onBack: () -> Unit,
    onBuy: () -> Unit,
) {
    // Hands over the same way as the car view. The alternative view also receives the catalogue,
    // which it needs to resolve children.
    LocalDonate106.current?.let {
        Donate106PackView(item, catalog, state, ready, onBack, onBuy)
        return
    }
    Row(
        Modifier.fillMaxSize().testTag("donate-pack-preview"),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        DonateIconButton(
            "ic_previous",
            "Назад к товарам",
            onBack,
            tag = "donate-detail-close",
        )
        Column(
            Modifier.weight(1f).fillMaxHeight(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            Text(
                donateText("${item.title} ${item.subtitle}").uppercase(),
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
            )
            DonateProductArt(item, Modifier.fillMaxWidth().weight(1f))
            // Unlike the car view, the struck base price here depends only on a positive entry in
            // sales, not on comparing state.price with basePrice. A missing entry counts as 0.
            val discount = state.sales[item.id] ?: 0
            if (discount > 0) {
                Text(
                    "${donateNumber(item.basePrice)} Y-Coin",
                    color = Color.LightGray,
                    fontSize = 11.sp,
                    textDecoration = TextDecoration.LineThrough,
                )
            }
            // When purchase is unsupported, the label replaces the price, so state.price is not
            // called for it.
            val label = if (item.purchaseSupported) {
                "${donateNumber(state.price(item))} Y-Coin"
            } else {
                "Покупка недоступна"
            }
            DonateActionButton(
                label,
                onBuy,
                Modifier.fillMaxWidth(),
                ready && item.purchaseSupported && state.limits[item.id] != 0,
                tag = "donate-buy",
            )
        }
        DonatePanel(
            "bg_rectangle_gray_cr5_t1_white_gradient",
            Modifier.weight(1.25f).fillMaxHeight(),
        ) {
            Column(
                Modifier.fillMaxSize().padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // An item.type of 9 switches only the heading. The list below is built the same
                // way for both headings.
                Text(
                    if (item.type == 9) "ПРЕИМУЩЕСТВА VIP" else "СОСТАВ НАБОРА",
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
                LazyColumn(
                    Modifier.weight(1f).testTag("donate-pack-contents"),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The description, when it is not blank, is always the first row, before any
                    // child.
                    if (item.description.isNotBlank()) {
                        item {
                            Text(
                                donateText(item.description),
                                color = Color.White,
                                fontSize = 12.sp,
                            )
                        }
                    }
                    // Keys are positions rather than child ids, so a pack that lists the same id
                    // twice still gets unique keys.
                    items(item.children.indices.toList(), key = { it }) { position ->
                        DonatePackChild(position, catalog, item)
                    }
                    // The placeholder appears only when there is neither a description nor any
                    // child, so the panel is never left empty.
                    if (item.children.isEmpty() && item.description.isBlank()) {
                        item { DonatePackPlaceholder() }
                    }
                }
            }
        }
    }
}

/**
 * Shows the selected service in detail on the left and the full service list on the right. Tapping
 * a card changes the selection, and the buy button passes the selected item to onBuy.
 */
@Composable
fun DonateServicesView(
    items: List<DonateItem>,
    state: DonateGuiState,
    ready: Boolean,
    onBuy: (DonateItem) -> Unit,
) {
    LocalDonate106.current?.let {
        Donate106ServicesView(items, state, ready, onBuy)
        return
    }
    // rememberSaveable keeps the chosen id when the screen is recreated. It starts as null, so the
    // first item is shown until a card is tapped.
    var selectedId by rememberSaveable { mutableStateOf<Int?>(null) }
    // Falls back to the first service when nothing (or a vanished id) is selected.
    val selected = items.firstOrNull { it.id == selectedId } ?: items.firstOrNull()
    // Only an empty items list reaches this branch. The page gets a null button, so its no-op
    // onBack can never be triggered.
    if (selected == null) {
        DonateUnavailablePage(
            "Услуги",
            "Серверный каталог не содержит доступных услуг.",
            null,
            onBack = {},
        )
        return
    }
    Row(
        Modifier.fillMaxSize().testTag("donate-services"),
        horizontalArrangement = Arrangement.spacedBy(20.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            Modifier.weight(1f).fillMaxHeight(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                donateText(selected.title),
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                maxLines = 2,
            )
            DonateProductArt(selected, Modifier.weight(1f).fillMaxWidth())
            if (selected.description.isNotBlank()) {
                Text(
                    donateText(selected.description),
                    color = Color.White,
                    fontSize = 12.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 3,
                )
            }
            val label = "${donateNumber(state.price(selected))} Y-Coin"
            // Uses the same rule as the other buy buttons: a missing limit enables the button, and
            // only 0 disables it.
            DonateActionButton(
                label,
                { onBuy(selected) },
                Modifier.fillMaxWidth(),
                ready &&
                    selected.purchaseSupported &&
                    state.limits[selected.id] != 0,
                tag = "donate-service-buy",
            )
        }
        DonatePanel(
            "bg_rectangle_gray_cr5_t1_white_gradient",
            Modifier.weight(1.4f).fillMaxHeight(),
        ) {
            Column(
                Modifier.fillMaxSize().padding(10.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    "СПИСОК УСЛУГ",
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
                LazyColumn(
                    Modifier.fillMaxWidth().weight(1f).testTag("donate-service-list"),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Cards are keyed by id, so service ids must be unique. Selection also
                    // compares ids, so two items sharing an id would both appear framed.
                    items(items, key = { it.id }) { option ->
                        DonateServiceCard(option, selected, { selectedId = it }, state)
                    }
                }
            }
        }
    }
}

/**
 * A full-screen message page with a title, a message and an optional button that calls onBack.
 */
@Composable
fun DonateUnavailablePage(
    title: String,
    message: String,
    button: String?,
    onBack: () -> Unit,
) {
    // verticalScroll keeps long messages reachable on short screens, while the centred arrangement
    // keeps short ones in the middle.
    Column(
        Modifier.fillMaxSize().padding(12.dp).verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text(
            title.uppercase(),
            color = Color.White,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(12.dp))
        Text(
            message,
            modifier = Modifier.widthIn(max = 620.dp),
            color = Color.LightGray,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
        )
        // A null button leaves only the title and message, so the page itself offers no way back.
        if (button != null) {
            Spacer(Modifier.height(14.dp))
            DonateActionButton(
                button,
                onBack,
                Modifier.widthIn(max = 300.dp).fillMaxWidth(),
                tag = "donate-unavailable-back",
            )
        }
    }
}

// A colour row of the car view; the chosen one gets a gold frame.
@Composable
private fun DonateCarColorCard(entry: DonateCarColor, onColor: (DonateCarColor) -> Unit, color: DonateCarColor, state: DonateGuiState, item: DonateItem) {
    // Each row prices the item with that row's colour, so the list shows what every colour costs
    // before one is chosen.
    val price = state.price(item, entry)
    Text(
        "${entry.gameColor} · ${donateNumber(price)}",
        Modifier.fillMaxWidth().heightIn(min = 48.dp)
            .border(1.dp, if (entry == color) DonateGold else Color.Gray, RoundedCornerShape(5.dp))
            .clickable { onColor(entry) }.padding(8.dp).testTag("donate-color-${entry.gameColor}"),
        color = Color.White,
        fontSize = 11.sp,
    )
}

// A child of a pack, looked up in the catalogue by the id at its position.
@Composable
private fun DonatePackChild(position: Int, catalog: List<DonateItem>, item: DonateItem) {
    // position must be a valid index into item.children. The pack view guarantees this by passing
    // only children.indices.
    val id = item.children[position]
    // A child id missing from the catalogue is labelled "#id" instead of a title.
    val child = catalog.firstOrNull { it.id == id }
    // The quantity is read at the same position. A count of 3 appends " ×3", while a count of 1 or
    // less appends nothing.
    val count = DonateShopPresentation.quantity(item, position)
    Text(donateText(child?.title ?: "#$id") + if (count > 1) " ×$count" else "", color = Color.White, fontSize = 12.sp)
}

/**
 * Shown in the pack panel when the server sends neither a description nor any children.
 */
@Composable
private fun DonatePackPlaceholder() {
    Text("Серверный каталог не содержит описания состава.", color = Color.LightGray, fontSize = 12.sp)
}

// A service of the list; the selected one gets a gold frame.
@Composable
private fun DonateServiceCard(option: DonateItem, selected: DonateItem, onSelect: (Int) -> Unit, state: DonateGuiState) {
    // Tapping only reports the id. The services view stores it and recomposes, and the frame turns
    // gold when option.id equals selected.id.
    Text(
        "${donateText(option.title)} · ${donateNumber(state.price(option))} Y-Coin",
        Modifier.fillMaxWidth().heightIn(min = 48.dp)
            .border(1.dp, if (option.id == selected.id) DonateGold else Color.Gray, RoundedCornerShape(5.dp))
            .clickable { onSelect(option.id) }.padding(8.dp).testTag("donate-service-select-${option.id}"),
        color = Color.White,
        fontSize = 12.sp,
    )
}
