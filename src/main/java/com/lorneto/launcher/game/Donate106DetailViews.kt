package com.lorneto.launcher.game

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

import com.lorneto.launcher.core.game.DonateCarColor
import com.lorneto.launcher.core.game.DonateGuiState
import com.lorneto.launcher.core.game.DonateItem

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
    val statsWidth = metrics.dp(100f)
    val contentStart = 30.dp + metrics.dp(23f)
    // Matches the spec panel's width plus its 25dp inset, so the art stays clear of the panel.
    val contentEnd = 25.dp + statsWidth

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(start = contentStart, top = 10.dp, end = contentEnd),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Blank parts are dropped so the name has no stray spaces.
        Donate106Label(
            text = donateText(listOf(item.title, item.subtitle).filter { it.isNotBlank() }.joinToString(" ")),
            modifier = Modifier.fillMaxWidth().testTag("donate-car-name"),
            fontSize = metrics.sp(10f),
            align = TextAlign.Center,
            maxLines = 2,
        )
        DonateProductArt(item, Modifier.fillMaxWidth().weight(1f), color)
    }

    Donate106Back(onBack, "donate-detail-close", Modifier.offset(x = 30.dp, y = 10.dp))

    Column(
        modifier = Modifier
            .offset(x = 30.dp, y = 10.dp + metrics.dp(23f))
            .width(metrics.dp(90f))
            .height((maxHeight - 10.dp - metrics.dp(23f)).coerceAtLeast(0.dp))
            .padding(bottom = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Box(modifier = Modifier.width(metrics.dp(27f)).wrapContentWidth(unbounded = true)) {
            Donate106Label("ЦВЕТ", fontSize = metrics.sp(9f), align = TextAlign.Center, maxLines = 1)
        }
        LazyColumn(
            modifier = Modifier.weight(1f).testTag("donate-colors"),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // LazyColumn keys must be unique, so two colours sharing a gameColor would throw.
            items(colors, key = { it.gameColor }) { option ->
                val disabled = colors.size < 2
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(metrics.dp(27f))
                        .border(
                            1.dp,
                            when {
                                disabled -> Donate106Colors.gray
                                option == color -> Donate106Colors.green
                                else -> Donate106Colors.white
                            },
                            Donate106Shape,
                        )
                        .clickable(enabled = ready && !disabled) { onColor(option) },
                    contentAlignment = Alignment.Center,
                ) {
                    Donate106Label(
                        text = donateText(option.title),
                        fontSize = metrics.sp(10f),
                        color = if (disabled) Donate106Colors.gray else Donate106Colors.white,
                        align = TextAlign.Center,
                    )
                }
            }
        }
    }

    val priceSlot = metrics.dp(120f)
    // Scaled by fontScale because the old price is sized in sp and grows with the user's font
    // setting.
    val priceFontHeight = metrics.dp(10f) * density.fontScale
    val buyButtonHeight = metrics.dp(28f)
    // Splits the height left after the spec panel, the old-price line, the buy button and 12dp of
    // fixed spacing into four equal gaps, clamped to zero on short boxes. If the three heights
    // came to 120, 10 and 28dp and maxHeight were 270dp, each gap would be (270 − 120 − 10 − 28 −
    // 12) / 4 = 25dp.
    val gap = ((maxHeight - priceSlot - priceFontHeight - buyButtonHeight - 12.dp) / 4f)
        .coerceAtLeast(0.dp)
    // Three gaps place the button below the panel and the old-price line. The extra 4dp matches
    // the old-price text's own offset.
    val buyTop = gap * 3f + priceSlot + priceFontHeight + 4.dp
    // The button is lifted by however much 48dp exceeds buyButtonHeight, so a 28dp button moves up
    // 20dp.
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
            val statss = listOf("СКОРОСТЬ" to "км/ч", "УСКОРЕНИЕ" to "сек", "ВМЕСТИМОСТЬ" to "чел.", "БАГАЖНИК" to "кг")
            // Index-aligned with statss and with the order of item.specs.
            val maxes = listOf(350f, 20f, 10f, 7800f)
            statss.forEachIndexed { index, pair ->
                val spec = item.specs.getOrNull(index)
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Donate106StatsRow(pair.first, spec?.let { "$it ${pair.second}" } ?: "—")
                    // The bar fills by the spec's share of the row maximum, clamped to 0..1. A
                    // speed of 175 gives 175 / 350 = 0.5. A missing spec leaves the bar empty.
                    val progress = spec?.let { it / maxes[index] }?.coerceIn(0f, 1f) ?: 0f
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(metrics.dp(6f))
                            .background(Donate106Colors.blue, RoundedCornerShape(3.dp)),
                    ) {
                        Box(
                            Modifier
                                .fillMaxWidth(progress)
                                .fillMaxHeight()
                                .background(donateGold, RoundedCornerShape(3.dp)),
                        )
                    }
                }
            }
        }
    }

    // The struck-through base price appears only when the chosen colour changes the price.
    if (state.price(item, color) != item.basePrice) {
        Text(
            donateNumber(item.basePrice) + " YC",
            color = Donate106Colors.white,
            fontSize = metrics.sp(7f),
            textDecoration = TextDecoration.LineThrough,
            textAlign = TextAlign.Center,
            lineHeight = metrics.sp(10f),
            modifier = Modifier.width(statsWidth).align(Alignment.TopEnd).offset(x = (-25).dp, y = gap * 2f + priceSlot + 4.dp),
        )
    }
    DonateActionButton(
        text = donateNumber(state.price(item, color)) + " YC",
        enabled = ready && item.purchaseSupported && (state.limits[item.id] ?: 1) != 0,
        tag = "donate-buy",
        height = 28f,
        rounded = true,
        onClick = onBuy,
        modifier = Modifier.width(statsWidth).align(Alignment.TopEnd).offset(x = (-25).dp, y = buyTop - extraHeight),
    )
}
