/*
 * Shows a donation shop: one composable narrows a product list by a runtime filter and by shelf,
 * then lays it out in a four-column scrolling grid, and a public card composable decides for each
 * item whether it can be clicked and what discount it carries. The grid hands every card the full
 * filtered list, the shared state and the ready flag. Taps on cards and on the custom-money tile
 * go back out through the caller's callbacks. All sizes come from LocalDonateReference.current.
 */
package com.lorneto.launcher.game

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lorneto.launcher.core.game.DonateGuiState
import com.lorneto.launcher.core.game.DonateItem
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

@Composable
private fun DonateReferenceCatalog(
    title: String,
    shelf: Int,
    catalog: List<DonateItem>,
    state: DonateGuiState,
    ready: Boolean,
    selected: DonateItem?,
    onChoose: (DonateItem) -> Unit,
    onCustomMoney: () -> Unit,
) {
    val metrics = LocalDonateReference.current
    // Rebuilt only when catalog or state changes, so a new state instance runs runtimeAllows
    // again.
    val all = remember(catalog, state) { catalog.filter(state.runtimeAllows) }
    // Shelf 6 keeps every allowed item, and other shelves keep only items whose chibiCategory
    // equals the shelf number; for example, shelf 2 keeps items with chibiCategory 2.
    val visible = remember(all, shelf) {
        all.filter { shelf == 6 || it.chibiCategory == shelf }
    }
    // The effect is keyed on shelf alone, so the warning is checked once per shelf change and not
    // when visible later empties because state changed.
    LaunchedEffect(shelf) { if (visible.isEmpty()) DonateMetrics.warnUnavailable("catalog:$shelf") }
    Text(donateText(title), color = Color.White, fontSize = metrics.sp(15f), fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(metrics.dp(2f)))
    Text(
        donateText(DonateReferenceCategoryNote),
        color = Color(0xFFD8D0DB),
        fontSize = metrics.sp(12f),
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
        lineHeight = metrics.sp(17f)
    )
    Spacer(Modifier.height(metrics.dp(24f)))
    LazyVerticalGrid(
        columns = GridCells.Fixed(4),
        modifier = Modifier.kotlinCrashInvariant("DonateCatalogGrid"),
        userScrollEnabled = true,
        contentPadding = PaddingValues(bottom = metrics.dp(8f)),
        horizontalArrangement = Arrangement.spacedBy(metrics.dp(22f)),
        verticalArrangement = Arrangement.spacedBy(metrics.dp(22f))
    ) {
        // Shelf 6 is the money shelf and starts with the custom amount tile
        if (shelf == 6) {
            item(key = "custom-money") {
                // The tile uses the 410-unit metric height but never drops below 160 dp, while
                // product cards have a 216 dp floor.
                Donate106CustomMoneyTile(Modifier.fillMaxWidth().height(metrics.dp(410f).coerceAtLeast(160.dp)), onCustomMoney)
            }
        }
        // Item ids serve as lazy keys, so duplicate ids within visible would make the grid throw.
        items(
            count = visible.size,
            key = { index -> visible[index].id },
            contentType = { _ -> null }
        ) { index ->
            val item = visible[index]
            DonateReferenceProductCard(
                item = item,
                catalog = all,
                state = state,
                ready = ready,
                modifier = Modifier.fillMaxWidth().height(metrics.dp(410f).coerceAtLeast(216.dp)),
                onClick = { onChoose(item) },
                large = false
            )
        }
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
    val metrics = LocalDonateReference.current
    // Groups, cars and types 3 and 9 open a preview instead of buying directly
    val service = item.group || item.car || item.type == 3 || item.type == 9
    // A missing limit reads as null, which is not 0, so only an explicit 0 marks the item
    // unpublished.
    val published = state.limits[item.id] != 0
    // Group items stay enabled even while not ready, and other items need ready, published, and
    // either the service flag or purchaseSupported.
    val enabled = item.group || (ready && published && (service || item.purchaseSupported))
    // A missing sale becomes 0, and values are clamped, so 150 gives 100 and -5 gives 0.
    val discount = (state.sales[item.id] ?: 0).coerceIn(0, 100)
    // Remembered per item so the semantics lambda keeps its identity across recompositions.
    val describe: SemanticsPropertyReceiver.() -> Unit = remember(item) {
        { contentDescription = donateText(item.title) }
    }
    ReferencePanel(
        modifier
            .testTag("donate-item-${item.id}")
            .semantics(mergeDescendants = false, properties = describe)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
    ) {
        // The same onClick also reaches the content, so its inner buy button and the card trigger
        // the same choice.
        Donate106ProductContent(item, large, onClick, buttonTag, enabled, published, metrics, catalog, discount, state)
    }
}
