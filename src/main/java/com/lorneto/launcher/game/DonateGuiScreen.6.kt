package com.lorneto.launcher.game

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.lorneto.launcher.core.game.DonateGuiState
import com.lorneto.launcher.core.game.DonateItem

/**
 * Declared on BoxWithConstraintsScope to read maxWidth for sizing the cards.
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
    // The page size is written in SideEffect, after the composition is applied, so state is not
    // changed during composition itself.
    SideEffect {
        cardsPerPage.intValue = visibleCards
    }
    // With maxWidth 900dp each card is 900 / 4.5 = 200dp, so four cards plus half of a fifth share
    // the width.
    val cardWidth = maxWidth / (visibleCards + 0.5f)
    LazyRow(
        modifier = Modifier
            .fillMaxSize()
            .testTag("donate-products"),
        state = listState,
        contentPadding = PaddingValues(horizontal = metrics.dp(15f)),
        horizontalArrangement = Arrangement.spacedBy(0.dp),
    ) {
        // The optional tiles come before the products, so the first product's index moves by zero,
        // one or two.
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
        // A null giftSeconds leaves out the gift card entirely.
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
        // Keys must be unique across the list, including the fixed keys above. A repeated item.id
        // makes LazyRow throw.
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

private fun LazyListScope.DonateProductCarouselPages(pages: Int, metrics: Donate106Metrics, current: Int) {
    // One dot per page. If current is not in 0 until pages, no dot is highlighted.
    items(pages) { i ->
        Box(
            Modifier.padding(horizontal = metrics.dp(3f))
                .size(metrics.dp(3f))
                .background(
                    color = if (i == current) donateGold else Color(0xFF737373),
                    shape = CircleShape,
                ),
        )
    }
}

@Composable
private fun DonateGiftCard(seconds: Int, modifier: Modifier) {
    Donate106GiftTile(seconds, modifier)
}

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
