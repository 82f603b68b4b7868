package com.lorneto.launcher.game

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.lorneto.launcher.core.game.DonateGuiState
import com.lorneto.launcher.core.game.DonateItem
import java.util.Locale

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
    // This throws unless a localDonate106 value is provided above this composable.
    val units = checkNotNull(localDonate106.current)
    BoxWithConstraints(
        Modifier.fillMaxSize()
            .testTag("donate-pack-preview")
            .padding(14.dp)
    ) {
        val contentArea = maxHeight
        // This subtracts the Row's start padding for the back control. The value is clamped so
        // that very narrow layouts never produce a negative width.
        val rowWidth = (maxWidth - units.dp(35f)).coerceAtLeast(0.dp)
        val explicitWidth = rowWidth * 0.4f
        // The panel gets the remaining 60% minus the Row's 30dp spacing. For example, a 500dp
        // rowWidth gives a 200dp column, 30dp spacing and a 270dp panel, which fill the Row
        // exactly.
        val explicitWidthBudget = (rowWidth * 0.6f - 30.dp).coerceAtLeast(0.dp)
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
                    if (item.type == 3) {
                        withStyle(SpanStyle(color = Color.White)) { append("НАБОР ") }
                        withStyle(SpanStyle(color = donateRed)) {
                            // Both casings of the prefix are stripped before uppercasing so the
                            // white "НАБОР " is not repeated. removePrefix is case-sensitive, so
                            // other casings stay in the red part.
                            append(donateText(item.title).removePrefix("Набор ").removePrefix("НАБОР ").uppercase(Locale.ROOT))
                        }
                    } else {
                        // A blank description falls back to the title and subtitle.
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
                // The struck-through base price appears only for a positive sale entry. A missing
                // entry counts as 0.
                if ((state.sales[item.id] ?: 0) > 0) {
                    Text("${donateNumber(item.basePrice)} YC",
                        fontSize = units.sp(10f), lineHeight = units.sp(13f),
                        color = Color.White, textDecoration = TextDecoration.LineThrough)
                }
                val price = if (item.purchaseSupported) "${donateNumber(state.price(item))} YC" else "Недоступно"
                // A missing limit counts as 1, so only an explicit 0 disables buying. A negative
                // limit still leaves the button enabled.
                val buyEnabled = ready && item.purchaseSupported && (state.limits[item.id] ?: 1) != 0
                // The button is capped so it never exceeds the column width.
                DonateActionButton(price, onBuy, Modifier.width(units.dp(80f).coerceAtMost(explicitWidth)),
                    buyEnabled, tag = "donate-buy", purchaseSupported = item.purchaseSupported)
            }
            DonatePanel("bg_rectangle_gray_cr5_t1_white_gradient",
                Modifier.width(explicitWidthBudget)
                    .heightIn(max = contentArea)
                    .testTag("donate-pack-panel")
            ) {
                Column(Modifier.fillMaxWidth().padding(10.dp), verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start) {
                    Donate106Label(if (item.type == 9) "ПРЕИМУЩЕСТВА VIP"
                        else "СОСТАВ НАБОРА",
                        Modifier.fillMaxWidth().padding(start = 20.dp, bottom = 10.dp),
                        fontSize = units.sp(10f), textAlign = TextAlign.Center)
                    val contentsState = rememberLazyListState()
                    Box(Modifier.fillMaxWidth()
                        .heightIn(max = (contentArea - 20.dp - units.dp(26f)).coerceAtLeast(0.dp))
                        .padding(start = 4.dp)
                    ) {
                        LazyColumn(
                            modifier = Modifier.fillMaxWidth().padding(end = 10.dp).testTag("donate-pack-contents"),
                            state = contentsState,
                            verticalArrangement = Arrangement.spacedBy(units.dp(4f))) {
                                if (item.type != 9 && item.description.isNotBlank()) {
                                    item { Donate106Label(donateText(item.description), fontSize = units.sp(9f)) }
                                }
                                // One row per child, keyed by its index in the pack.
                                items(item.children.indices.toList(), key = { it }) { index ->
                                    Donate106PackEntry(item.children[index], catalog, units)
                                }
                                // The fallback appears only when there is nothing else to list. A
                                // type 9 item with a description but no children shows an empty
                                // list.
                                if (item.children.isEmpty() && item.description.isBlank()) {
                                    item { Donate106Label(
                                        "Серверный каталог не содержит описания состава.",
                                        fontSize = units.sp(9f)) }
                                }
                            }
                        // The scrollbar overlays the list's bounds. The list's 10dp end padding
                        // keeps rows clear of it.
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
