/*
 * Renders pieces of the donate store screen: a header and a shelf-tab footer that pass their
 * arguments straight on to Donate106Header and Donate106Footer, and a product carousel. The
 * carousel lays out an optional gift card, one card per product and an optional custom-rubles card
 * in a LazyRow that the user cannot swipe. It then draws one dot per page under the row. A page is
 * as many cards as fit across the measured width, and the highlighted dot follows the row's first
 * visible item.
 */
package com.lorneto.launcher.game

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.lorneto.launcher.core.game.DonateGuiState
import com.lorneto.launcher.core.game.DonateItem
import kotlin.math.floor

/**
 * Passes every argument, in the same order, to Donate106Header.
 */
@Composable
private fun DonateStoreHeader(
    state: DonateGuiState,
    page: Int,
    detail: Boolean,
    onPage: (Int) -> Unit,
    onRubles: () -> Unit,
    onCoins: () -> Unit,
    onClose: () -> Unit,
    canNavigate: Boolean,
    modifier: Modifier = Modifier,
) {
    Donate106Header(state, page, detail, onPage, onRubles, onCoins, onClose, canNavigate, modifier)
}

/**
 * Calls Donate106Footer, with the modifier moved after the callback.
 */
@Composable
private fun DonateShelfTabs(
    shelf: Int,
    modifier: Modifier = Modifier,
    onSelect: (Int) -> Unit,
) {
    Donate106Footer(shelf, onSelect, modifier)
}

@Composable
private fun DonateProductCarousel(
    items: List<DonateItem>,
    state: DonateGuiState,
    ready: Boolean,
    modifier: Modifier,
    onChoose: (DonateItem) -> Unit,
    customMoney: Boolean,
    onCustomMoney: () -> Unit,
    small: Boolean,
    giftSeconds: Int?,
    promotions: Boolean = false,
) {
    val carousel = rememberLazyListState()
    // Cards shown in the carousel: products plus the optional custom-money and gift cards.
    val totalSlots = items.size + (if (customMoney) 1 else 0) + (if (giftSeconds != null) 1 else 0)
    // Starts at 4 and is replaced once the row's width is known. It lives in state because the dot
    // row, outside BoxWithConstraints, needs the measured value.
    var pageSize by remember { mutableIntStateOf(4) }
    // Requires LocalDonate106 to be provided above this composable; checkNotNull throws if it is
    // missing.
    val metrics = checkNotNull(LocalDonate106.current)
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
        ) {
            val marginPx = with(LocalDensity.current) { 4.dp.toPx() }
            val cardWidth = with(LocalDensity.current) { metrics.dp(92.5f).toPx() }
            // Adding 2 * marginPx back below cancels this subtraction, so the count is maxWidth
            // divided by card width plus both margins. For example, a width of 400 and cards of
            // 100 each give floor(400 / 100) = 4 cards.
            val trackWidthPx = with(LocalDensity.current) { maxWidth.toPx() } - 2 * marginPx
            val cardTotalPx = cardWidth + 2 * marginPx
            // Number of whole cards that fit across the available width.
            val count = floor((trackWidthPx + 2 * marginPx) / cardTotalPx).toInt().coerceAtLeast(1)
            // Writes the count after composition. On the first frame the dots still use the old
            // page size; if the value changed, the write triggers a recomposition.
            SideEffect { pageSize = count }

            LazyRow(
                state = carousel,
                modifier = Modifier.fillMaxWidth(),
                userScrollEnabled = false,
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center,
            ) {
                // The gift card comes first, so list index 0 of the products below is the second
                // slot when a gift is shown.
                if (giftSeconds != null) {
                    item(key = "gift_shelf") {
                        DonateGiftWelcomeCard(minutes = giftSeconds)
                    }
                }
                // Only the first product gets the compact and marketplace-pack styling.
                items(items.size) { index ->
                    DonateShopCard(
                        item = items[index],
                        state = state,
                        busy = ready,
                        onBuy = { onChoose(items[index]) },
                        compact = index == 0,
                        marketplacePack = index == 0,
                        centerSparse = promotions,
                    )
                }
                if (customMoney) {
                    item(key = "рубль:sheet") {
                        DonateCustomRublesCard(onClick = onCustomMoney)
                    }
                }
            }
        }
        // Ceiling division that never goes below one page. For example, 10 slots at 4 per page
        // give (10 + 3) / 4 = 3 pages.
        val pages = ((totalSlots + pageSize - 1) / pageSize).coerceAtLeast(1)
        // Clamped so that a first visible index in a final partial page cannot point past the last
        // dot.
        val activePage = (carousel.firstVisibleItemIndex / pageSize).coerceAtMost(pages - 1)
        LazyRow(
            modifier = Modifier
                .fillMaxWidth()
                .height(metrics.dp(15f)),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            items(pages) { page ->
                val active = page == activePage
                // The active dot is filled with DONATE_BORDER and has no outline. Inactive dots
                // are transparent with a 1-unit grey ring.
                Box(
                    modifier = Modifier
                        .padding(horizontal = metrics.dp(3f))
                        .size(metrics.dp(6f))
                        .clip(CircleShape)
                        .background(if (active) DONATE_BORDER else Color.Transparent)
                        .border(
                            width = if (active) 0.dp else metrics.dp(1f),
                            color = Color(0xFFACACAC),
                            shape = CircleShape,
                        ),
                )
            }
        }
    }
}
