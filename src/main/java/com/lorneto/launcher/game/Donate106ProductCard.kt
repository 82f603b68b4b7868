/*
 * Draws the tiles of a donation shop grid in Compose: a product card, a custom-amount tile and a
 * gift tile. Each tile is a padded Box holding a DonatePanel background with a centered Column of
 * labels and artwork, plus an action button aligned to the bottom center. The product card also
 * overlays corner badges for novelty, promotion countdown, discount and purchase limit. All three
 * tiles read scaling from LocalDonate106, whose d.dp and d.sp size most dimensions. The product
 * card derives its enabled state, headings and prices from DonateItem and the per-item maps in
 * DonateGuiState (limits, sales, promotionSeconds), and sends taps on both the tile and its button
 * to the same onClick.
 */
package com.lorneto.launcher.game

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.lorneto.launcher.core.game.DonateGuiState
import com.lorneto.launcher.core.game.DonateItem
import com.lorneto.launcher.core.game.DonateShopPresentation
import java.util.Locale

/**
 * Renders one shop item. tag and buttonTag default to ids built from item.id, and promotionSlot 1,
 * 2 or 3 replaces the heading with a fixed promotion title, while any other value keeps the item
 * title.
 */
@Composable
internal fun Donate106ProductCard(
    item: DonateItem,
    state: DonateGuiState,
    ready: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
    tag: String = "donate-item-${item.id}",
    buttonTag: String = "donate-item-buy-${item.id}",
    promotionSlot: Int? = null,
) {
    // Throws unless a LocalDonate106 value is provided above this call, so the card can only be
    // used inside that provider.
    val d = checkNotNull(LocalDonate106.current)
    // A missing limits entry counts as 1, so an item is unavailable only when its entry is exactly
    // 0; negative entries still count as available.
    val limit = state.limits[item.id] ?: 1
    val available = limit != 0
    // Cars and types 3 and 9 are opened for viewing rather than bought, so they do not need
    // purchaseSupported.
    val openOnly = item.car || item.type == 3 || item.type == 9
    // Groups are enabled even when ready is false. Everything else needs ready, a nonzero limit,
    // and either openOnly or purchaseSupported; for example, a ready non-group item with limit 0
    // is disabled.
    val enabled = item.group || (ready && available && (openOnly || item.purchaseSupported))
    // Missing or negative sales entries become 0, so discount > 0 alone decides whether the old
    // price and the discount badge appear.
    val discount = (state.sales[item.id] ?: 0).coerceAtLeast(0)
    val promotionTitle = when (promotionSlot) {
        1 -> "Для вас"
        2 -> "Акция дня"
        3 -> "Товар дня"
        else -> null
    }
    val cardTitle = promotionTitle ?: item.title
    // When a promotion title takes the heading, the item title moves down into the subtitle.
    // Otherwise the subtitle falls back to the item's money amount with a ruble sign, or to an
    // empty string when money returns null.
    val cardSubtitle = when {
        promotionTitle != null -> item.title
        item.subtitle.isNotBlank() -> item.subtitle
        else -> DonateShopPresentation.money(item)?.let { "${donateNumber(it)} ₽" } ?: ""
    }
    // The whole tile uses the same enabled flag and callback as the bottom button.
    Box(
        modifier
            .padding(horizontal = 0.dp, vertical = d.dp(3f))
            .testTag(tag)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.TopStart,
    ) {
        // The panel is inset inside the Box, which also hosts the overlaid corner badges and the
        // bottom button.
        DonatePanel(
            "bg_donate_tile_blue",
            Modifier
                .matchParentSize()
                .padding(horizontal = d.dp(10f))
                .padding(top = 10.dp, bottom = d.dp(16f))
                .testTag("donate-product-panel-${item.id}"),
        ) {
            Column(
                Modifier
                    .fillMaxSize()
                    .padding(bottom = d.dp(10f) + 11.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Only badge values 1 and 2 draw the yellow ribbon; 1 picks the first text and 2
                // the second.
                if (item.badge in 1..2) {
                    DonatePanel("bg_rectangle_yellow_crt15", Modifier.fillMaxWidth()) {
                        val text = if (item.badge == 1) "ЛИДЕР ПРОДАЖ" else "ПОПУЛЯРНО"
                        Donate106Label(text, Modifier.fillMaxWidth().padding(top = 3.dp, bottom = 2.dp), d.sp(8f), DonateBlack, align = TextAlign.Center, maxLines = 2)
                    }
                }
                Donate106Label(
                    donateText(cardTitle).uppercase(Locale.ROOT),
                    Modifier.fillMaxWidth().padding(top = 4.dp, bottom = 2.dp),
                    d.sp(8f),
                    align = TextAlign.Center,
                    maxLines = 3,
                )
                Donate106Label(
                    donateText(cardSubtitle),
                    Modifier.fillMaxWidth().testTag("donate-subtitle-${item.id}"),
                    d.sp(7f),
                    bold = false,
                    align = TextAlign.Center,
                    maxLines = 2,
                )
                // weight(1f) gives the artwork all height the labels and price row leave free, so
                // those keep their natural size.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .padding(start = 12.dp, top = 14.dp, end = 4.dp, bottom = 6.dp)
                        .testTag("donate-product-art-${item.id}"),
                    contentAlignment = Alignment.Center,
                ) {
                    DonateProductArt(item, Modifier.fillMaxSize())
                }
                // Groups and types 2, 5, 6 and 11 have no current-price slot.
                val actionSlot = !item.group && item.type !in setOf(2, 5, 6, 11)
                // There are three outcomes. A group of type 4 shows an explainer; an item with
                // neither a price slot nor a discount shows nothing here; anything else gets the
                // price row. A group of another type reaches the row only with a discount, and
                // then shows just the struck-out old price.
                if (item.group && item.type == 4) {
                    Donate106FittedLabel(
                        "Посмотри что включает в себя набор ${donateText(item.title)}",
                        d.sp(7f),
                        Modifier
                            .fillMaxWidth()
                            .height(d.dp(40f))
                            .padding(horizontal = 8.dp)
                            .testTag("donate-vip-explainer-${item.id}"),
                        maxLines = 3,
                    )
                } else if (!actionSlot && discount <= 0) {
                } else {
                    // Arrangement is SpaceBetween only when both the old price and the current
                    // price are drawn; a single entry is centered.
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                        horizontalArrangement = if (discount > 0 && actionSlot) Arrangement.SpaceBetween else Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        if (discount > 0) {
                            // The struck-out price uses basePrice, while the current price comes
                            // from state.price(item).
                            Text(
                                "${donateNumber(item.basePrice)} YC",
                                Modifier.testTag("donate-old-price-${item.id}"),
                                Color(0xFF6D7999), fontSize = d.sp(7f), textDecoration = TextDecoration.LineThrough,
                                lineHeight = d.sp(9f),
                            )
                        }
                        if (actionSlot) {
                            Donate106Label("${donateNumber(state.price(item))} YC", size = d.sp(7f), align = TextAlign.Center)
                        }
                    }
                }
            }
        }
        // The top-right stack holds the novelty tag, then, for discounted items only, an optional
        // countdown and the discount percentage.
        Column(Modifier.align(Alignment.TopEnd).padding(top = 8.dp, end = d.dp(7f)), horizontalAlignment = Alignment.CenterHorizontally) {
            if (item.isNew) Donate106Label("НОВИНКА", Modifier.background(DonateRed, RoundedCornerShape(2.dp)).padding(horizontal = 3.dp, vertical = 1.dp), d.sp(6f), maxLines = 1)
            if (discount > 0) {
                // The countdown shows only for positive promotionSeconds entries; a zero, negative
                // or missing entry leaves just the discount badge.
                val seconds = state.promotionSeconds[item.id]?.takeIf { it > 0 }
                if (seconds != null) {
                    Donate106Label(
                        "АКЦИЯ",
                        Modifier.background(DonateRed, RoundedCornerShape(topStart = 3.dp, topEnd = 3.dp)).padding(horizontal = 3.dp, vertical = 1.dp),
                        d.sp(6f),
                        maxLines = 1,
                    )
                    // Shows hours and minutes only, with hours not wrapped at 24: 3725 seconds
                    // gives 01:02, and 90000 gives 25:00.
                    Donate106Label(
                        "%02d:%02d".format(seconds / 3600, (seconds / 60) % 60),
                        Modifier.background(Color.White, RoundedCornerShape(bottomStart = 3.dp, bottomEnd = 3.dp)).padding(horizontal = 3.dp, vertical = 1.dp),
                        d.sp(6f),
                        DonateBlack,
                        maxLines = 1,
                    )
                }
                Donate106Label(
                    "−$discount%",
                    Modifier.padding(top = 10.dp).background(DonateGold, RoundedCornerShape(2.dp)).padding(horizontal = 3.dp, vertical = 1.dp),
                    d.sp(6f),
                    DonateBlack,
                    maxLines = 1,
                )
            }
        }
        // Unlike limit above, this badge is drawn only when limits has an entry, so the default of
        // 1 is never displayed. Its bottom padding is the larger of 48dp and d.dp(26f), plus 5dp
        // and d.dp(7f), which keeps it above the bottom button.
        state.limits[item.id]?.let { limitValue ->
            Column(
                Modifier.align(Alignment.BottomStart).padding(start = 5.dp, bottom = 48.dp.coerceAtLeast(d.dp(26f)) + 5.dp + d.dp(7f)),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // A zero limit shows the unavailable text over the number 0; any other value shows
                // the remaining text over that value.
                Donate106Label(
                    if (limitValue == 0) "НЕДОСТУПНО" else "ОСТАЛОСЬ",
                    Modifier.background(DonateRed).padding(2.dp),
                    d.sp(5f),
                    maxLines = 1,
                )
                Donate106Label(
                    limitValue.toString(),
                    Modifier.background(Color.White).padding(horizontal = 5.dp),
                    d.sp(5f),
                    DonateBlack,
                    maxLines = 1,
                )
            }
        }
        // Previewed items show the view label and no basket icon. Unsupported purchases show the
        // unavailable label, and the rest show the current price.
        val previewOnly = item.group || openOnly
        val buttonText = when {
            previewOnly -> "Смотреть"
            !item.purchaseSupported -> "Недоступно"
            else -> "${donateNumber(state.price(item))} YC"
        }
        // Shares onClick and enabled with the tile, so a disabled card also disables its button.
        DonateActionButton(
            buttonText,
            onClick,
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(horizontal = 30.dp).padding(bottom = 5.dp),
            enabled = enabled,
            tag = buttonTag,
            basket = !previewOnly,
        )
    }
}

/**
 * Tile for choosing a custom amount. It is always clickable, and both the tile and its button call
 * onChoose.
 */
@Composable
internal fun Donate106CustomMoneyTile(modifier: Modifier, onChoose: () -> Unit) {
    val d = checkNotNull(LocalDonate106.current)
    Box(
        modifier
            .padding(horizontal = 0.dp, vertical = d.dp(3f))
            .testTag("donate-custom-money")
            .clickable(onClick = onChoose),
        contentAlignment = Alignment.TopStart,
    ) {
        // Uses the same background and insets as the product card.
        DonatePanel(
            "bg_donate_tile_blue",
            Modifier.matchParentSize().padding(horizontal = d.dp(10f)).padding(top = 10.dp, bottom = d.dp(16f)),
        ) {
            Column(
                Modifier.fillMaxSize().padding(top = 10.dp, bottom = d.dp(22f)),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Donate106Label("ДРУГАЯ СУММА", Modifier.fillMaxWidth(), d.sp(8f), align = TextAlign.Center)
                Donate106Label("На ваш выбор", Modifier.fillMaxWidth(), d.sp(7f), bold = false, align = TextAlign.Center)
                DonateDrawable(
                    DonateArtworkResources.find("img_another"),
                    Modifier.fillMaxWidth().weight(1f),
                    true,
                )
            }
        }
        DonateActionButton(
            "Купить",
            onChoose,
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(horizontal = 30.dp).padding(bottom = 5.dp),
        )
    }
}

/**
 * Gift tile with a countdown; its claim button is disabled and does nothing.
 */
@Composable
internal fun Donate106GiftTile(seconds: Int, modifier: Modifier) {
    val d = checkNotNull(LocalDonate106.current)
    // Unlike the other two tiles, this Box has no clickable modifier, so only the button reacts to
    // input.
    Box(
        modifier
            .padding(horizontal = 0.dp, vertical = d.dp(3f))
            .testTag("donate-gift"),
        contentAlignment = Alignment.TopStart,
    ) {
        DonatePanel(
            "bg_rectangle_yellow_cr15",
            Modifier.matchParentSize().padding(horizontal = d.dp(10f)).padding(top = 10.dp, bottom = d.dp(16f)),
        ) {
            Column(
                Modifier.fillMaxSize().padding(top = 5.dp, bottom = d.dp(25f)),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Donate106Label("ПОДАРОК", size = d.sp(8f), color = DonateBlack)
                Donate106Label("Только для вас", size = d.sp(7f), color = DonateBlack, bold = false)
                DonateDrawable(
                    DonateArtworkResources.find("ask_icon"),
                    Modifier.fillMaxWidth().weight(1f),
                    true,
                )
                // Formats hours, minutes and seconds, so 3725 gives 01:02:05. Zero or negative
                // seconds switch to the expired text.
                val text = if (seconds > 0) {
                    "Откроется через %02d:%02d:%02d".format(seconds / 3600, (seconds / 60) % 60, seconds % 60)
                } else {
                    "Время ожидания истекло"
                }
                Donate106Label(text, Modifier.fillMaxWidth(), d.sp(7f), DonateBlack, align = TextAlign.Center)
                Donate106Label(
                    "Получение подарка временно недоступно.",
                    Modifier.fillMaxWidth(),
                    d.sp(6f),
                    DonateBlack,
                    align = TextAlign.Center,
                )
            }
        }
        // remember keeps one empty lambda across recompositions, so the button receives the same
        // callback instance each time.
        DonateActionButton(
            "Получить",
            remember { {} },
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(horizontal = 30.dp)
                .padding(bottom = 5.dp),
            enabled = false,
            tag = "donate-gift-claim",
        )
    }
}
