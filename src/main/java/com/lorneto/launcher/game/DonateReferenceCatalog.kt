/*
 * Builds the reference-style donate catalog: a plain function narrows and orders the item list,
 * and composables draw each item as a card. DonateReferenceProductCard works out the purchase
 * state from DonateGuiState (whether the item is published, whether the card is enabled, and a
 * clamped discount). It passes that state, with the metrics from LocalDonateReference, to
 * ReferenceProductCardContent, which only does layout. The card panel and its price row both call
 * the same onClick when enabled. Shown prices come from state.price, and the struck-through old
 * price comes from item.basePrice.
 */
package com.lorneto.launcher.game

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lorneto.launcher.core.game.DonateGuiState
import com.lorneto.launcher.core.game.DonateItem
import com.lorneto.launcher.core.game.DonateShopPresentation
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

// Filters the donate catalog items for the reference view and sorts them by price, then by id.
// Groups always pass the filter and stay on top in both sort orders.
fun referenceCatalogItems(
    items: List<DonateItem>,
    state: DonateGuiState,
    filter: DonateReferenceFilter,
    sort: Int,
): List<DonateItem> {
    // The price filter is skipped for groups, so a group stays visible even when no child or price
    // matches the filter.
    val visible = items.filter { it.group || filter.accepts(state.price(it)) }
    return when (sort) {
        // Ascending order: groups get Int.MIN_VALUE so they sort first, and ties are broken by id.
        // For example, A=50, B=10 and group G give G, B, A.
        1 -> visible.sortedWith(compareBy<DonateItem> { if (it.group) Int.MIN_VALUE else state.price(it) }.thenBy { it.id })
        // Descending order: groups get Int.MAX_VALUE so they still come first, while equal prices
        // are still ordered by ascending id. The same A=50, B=10, G give G, A, B. Any sort value
        // other than 1 or 2 keeps the filtered list in its input order.
        2 -> visible.sortedWith(compareByDescending<DonateItem> { if (it.group) Int.MAX_VALUE else state.price(it) }.thenBy { it.id })
        else -> visible
    }
}

@Composable
fun DonateReferenceProductCard(
    item: DonateItem,
    catalog: List<DonateItem>,
    state: DonateGuiState,
    ready: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
    large: Boolean,
    buttonTag: String = "donate-item-buy-${item.id}",
) {
    // Every dp and sp size in the card is scaled through these metrics rather than written as raw
    // units.
    val metrics = LocalDonateReference.current
    // Groups, cars and types 3 and 9 open a preview instead of buying directly
    val service = item.group || item.car || item.type == 3 || item.type == 9
    // A missing limits entry gives null, which is not 0, so the item counts as published. Only an
    // explicit limit of 0 marks it unavailable.
    val published = state.limits[item.id] != 0
    // Groups are always clickable, even before the state is ready. Other items also need to be
    // published, and either to open a preview or to support purchase.
    val enabled = item.group || (ready && published && (service || item.purchaseSupported))
    // A missing sale entry counts as 0, and values are clamped, so 150 shows as 100 and -5 hides
    // the badge.
    val discount = (state.sales[item.id] ?: 0).coerceIn(0, 100)
    // The lambda is remembered per item, so recomposing with the same item reuses one semantics
    // block and does not build a new one each time.
    val describe: SemanticsPropertyReceiver.() -> Unit = remember(item) {
        { contentDescription = donateText(item.title) }
    }
    // The panel itself is a button. The buy row inside it is a second click target that calls the
    // same onClick.
    ReferencePanel(
        modifier
            .testTag("donate-item-${item.id}")
            .semantics(mergeDescendants = false, properties = describe)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
    ) {
        // published is passed as available, and catalog is used only to resolve child artwork and
        // titles.
        ReferenceProductCardContent(item, metrics, large, buttonTag, enabled, onClick, published, catalog, discount, state)
    }
}

// Lays out the content of a donate product card: artwork, texts and the price/buy row.
@Composable
private fun BoxScope.ReferenceProductCardContent(
    item: DonateItem,
    metrics: DonateReferenceMetrics,
    large: Boolean,
    actionTag: String,
    enabled: Boolean,
    onBuy: () -> Unit,
    available: Boolean,
    visibleCatalog: List<DonateItem>,
    discount: Int,
    state: DonateGuiState,
) {
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // weight(1f) gives the artwork all the height left after the fixed-height price row below.
        Box(Modifier.fillMaxWidth().weight(1f).testTag("donate-product-art-${item.id}"), contentAlignment = Alignment.TopStart) {
            val gradient = if (large) {
                listOf(Color(0xFF4D090C), Color(0xFF170808))
            } else {
                listOf(Color(0xFF1C1C1C), Color(0xFF0B0B0B))
            }
            Box(Modifier.matchParentSize().background(Brush.verticalGradient(gradient)))
            // Large cards crop the art edge to edge. Small cards fit it inside a 24-unit inset, so
            // the whole image stays visible.
            DonateProductArt(
                item,
                Modifier.fillMaxSize().padding(if (large) 0.dp else metrics.dp(24f)),
                contentScale = if (large) ContentScale.Crop else ContentScale.Fit,
            )
            // This scrim stays clear down to 45% of the height and then darkens toward the bottom,
            // where the text column is drawn over the art.
            Box(
                Modifier.matchParentSize().background(
                    Brush.verticalGradient(
                        0f to Color.Transparent,
                        .45f to Color.Transparent,
                        1f to Color(0xDD070707),
                    ),
                ),
            )
            // The text stack is anchored to the bottom of the art box, so the title sits on the
            // darkened part of the scrim.
            Column(
                Modifier.fillMaxWidth().align(Alignment.BottomCenter).padding(metrics.dp(if (large) 32f else 22f)),
                verticalArrangement = Arrangement.spacedBy(metrics.dp(22f)),
                horizontalAlignment = Alignment.Start,
            ) {
                ReferenceText(
                    donateText(item.title),
                    Modifier,
                    if (large) 48f else 29f,
                    true,
                    maxLines = if (large) 2 else 3,
                )
                // A blank subtitle falls back to the money amount with a ruble sign. If money
                // returns null, the result is empty and the subtitle is not shown.
                val subtitle = item.subtitle.ifBlank { DonateShopPresentation.money(item)?.let { "${donateNumber(it)} ₽" }.orEmpty() }
                if (subtitle.isNotBlank()) {
                    ReferenceFittedText(
                        donateText(subtitle),
                        Modifier.fillMaxWidth().heightIn(min = 28.dp),
                        if (large) 35f else 24f,
                        maxLines = 3,
                        tag = "donate-subtitle-${item.id}",
                    )
                }
                // Only group items of type 4 get this fixed 60dp explainer that names the set.
                if (item.group && item.type == 4) {
                    Box(Modifier.fillMaxWidth().height(60.dp).testTag("donate-vip-explainer-${item.id}")) {
                        Donate106FittedLabel(
                            "Посмотри что включает в себя набор ${donateText(item.title)}",
                            metrics.sp(24f),
                            Modifier.fillMaxSize(),
                            maxLines = 5,
                        )
                    }
                }
                // Child chips appear only on large cards. They are keyed by index, so duplicate
                // child ids still get separate keys.
                if (large && item.children.isNotEmpty()) {
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(metrics.dp(20f))) {
                        items(item.children.indices.toList(), key = { it }) { index ->
                            // With no catalog match, a check mark stands in for the artwork.
                            val child = visibleCatalog.firstOrNull { it.id == item.children[index] }
                            Row(
                                Modifier.height(metrics.dp(55f)).widthIn(max = metrics.dp(210f)).clip(RoundedCornerShape(8.dp)).background(Color(0x805C676E)).padding(horizontal = metrics.dp(10f)),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(metrics.dp(8f)),
                            ) {
                                Box(Modifier.size(metrics.dp(36f)), contentAlignment = Alignment.Center) {
                                    if (child != null) DonateProductArt(child, Modifier.fillMaxSize())
                                    else Text("✓", color = Color.White, fontSize = metrics.sp(28f), fontWeight = FontWeight.SemiBold)
                                }
                                // With no catalog match the chip shows the raw child id after '#'.
                                // This also happens when the passed catalog is filtered and the
                                // child is not in it.
                                Text(donateText(child?.title ?: "#${item.children[index]}"), color = Color.White, fontWeight = FontWeight.SemiBold, fontSize = metrics.sp(21f), maxLines = 2, overflow = TextOverflow.Ellipsis)
                            }
                        }
                    }
                }
            }
            // The label is drawn after the art and the text, so it sits on top at the box's
            // top-start corner.
            if (!available) {
                ReferenceText("Недоступно", Modifier.padding(metrics.dp(16f)).background(Color(0xBB000000)), 24f)
            }
        }
        // heightIn comes before height, so the metric height is kept at 48dp or more even when the
        // metrics scale it below that.
        Row(
            Modifier.fillMaxWidth().heightIn(min = 48.dp).height(metrics.dp(if (large) 110f else 68f))
                .testTag(actionTag)
                .background(Color(0x99101010))
                .clickable(enabled = enabled, role = Role.Button, onClick = onBuy),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (discount > 0) {
                // The badge takes 34% of the row weight, and its clip slants the right edge from
                // full width at the top to 85% at the bottom.
                Box(
                    Modifier.fillMaxHeight().weight(.34f).clip(GenericShape { size, _ ->
                        moveTo(0f, 0f); lineTo(size.width, 0f); lineTo(size.width * .85f, size.height); lineTo(0f, size.height); close()
                    }).background(Brush.horizontalGradient(listOf(Color(0xFFFF570A), Color(0xFFE12608)))),
                    contentAlignment = Alignment.Center,
                ) { ReferenceText("-$discount%", Modifier.testTag("donate-discount-${item.id}"), if (large) 76f else 34f, true) }
            }
            // When there is no discount this is the only weighted child, so it takes the whole row
            // width instead of 66%.
            Row(Modifier.weight(.66f).padding(horizontal = metrics.dp(26f)), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
                if (discount > 0) {
                    // The struck-through old price uses basePrice, while the current price below
                    // comes from state.price.
                    Text(donateNumber(item.basePrice), Modifier.padding(end = metrics.dp(18f)).testTag("donate-old-price-${item.id}"), color = Color(0xFF7F7F7F), fontSize = metrics.sp(if (large) 34f else 20f), textDecoration = TextDecoration.LineThrough)
                }
                // Groups show a centered "view" label in place of a number, which matches the MIN
                // and MAX sort keys giving them no real price.
                ReferenceFittedText(
                    if (item.group) "Смотреть" else donateNumber(state.price(item)),
                    Modifier.weight(1f).fillMaxHeight(),
                    if (large) 49f else 33f,
                    maxLines = 1,
                    align = if (item.group) TextAlign.Center else TextAlign.End,
                )
                if (!item.group) {
                    Spacer(Modifier.width(metrics.dp(18f)))
                    // The currency label width is kept at 23dp or more, so small metrics cannot
                    // squeeze it to nothing.
                    ReferenceFittedText("YC", Modifier.width(metrics.dp(if (large) 95f else 70f).coerceAtLeast(23.dp)).fillMaxHeight(), if (large) 49f else 33f, color = DonateGold, maxLines = 1)
                }
            }
        }
    }
}
