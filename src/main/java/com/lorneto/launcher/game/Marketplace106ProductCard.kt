/*
 * Renders one marketplace product as a card, with an image tile on the left and a text column with
 * actions on the right. The current tab decides the action button's label and the mode sent with
 * MarketAction.Select. Every button is disabled while s.pending is non-null. Test tags built from
 * the product id mark the card, the image, the action button and the like button.
 */
package com.lorneto.launcher.game

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorneto.launcher.core.game.InventoryDefinition
import com.lorneto.launcher.core.game.MarketAction
import com.lorneto.launcher.core.game.MarketMode
import com.lorneto.launcher.core.game.MarketProduct
import com.lorneto.launcher.core.game.MarketTab
import com.lorneto.launcher.core.game.MarketplaceState

@Composable
fun Marketplace106ProductCard(
    p: MarketProduct,
    s: MarketplaceState,
    catalog: Map<Int, InventoryDefinition>,
    compact: Boolean,
    onAction: (MarketAction) -> Unit,
) {
    // MAIN, FAVORITES and any other tab fall through to BUY. The same mode picks the button label
    // and goes into the Select action, so the two always agree.
    val mode = when (s.tab) {
        MarketTab.OWN -> MarketMode.EDIT
        MarketTab.INVENTORY -> MarketMode.SELL
        MarketTab.HISTORY -> MarketMode.HISTORY
        else -> MarketMode.BUY
    }
    // The image tile side is 95 times this factor, so a factor of 1 gives a 95 dp tile and 0.8
    // gives 76 dp.
    val widthScale = marketplace106WidthScale(LocalConfiguration.current.screenWidthDp)
    Gui106ItemFrame(Modifier.fillMaxWidth().testTag("market-card-${p.id}")) {
        Row(
            Modifier.fillMaxWidth().padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Gui106ItemFrame(Modifier.size((95f * widthScale).dp)) {
                MarketImage(
                    p,
                    catalog,
                    Modifier.fillMaxSize().padding(3.dp).testTag("market-image-${p.id}"),
                )
            }
            // weight(1f) lets the text column take whatever width is left after the fixed-size
            // tile and the 10 dp gap.
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(p.name, Modifier.fillMaxWidth(), Color.White, fontSize = 12.sp)
                // The inventory tab shows only the stock count. Other tabs show price and count,
                // so price 150 and amount 3 become "150 ₽ · 3 шт.".
                Text(
                    if (s.tab == MarketTab.INVENTORY) "В наличии: ${p.amount} шт." else "${p.price} ₽ · ${p.amount} шт.",
                    Modifier.fillMaxWidth(),
                    Color(0xFFCFD1D8),
                    fontSize = 11.sp,
                )
                // A non-blank seller appears exactly once: here above the buttons when not
                // compact, or below them when compact.
                if (!compact && p.seller.isNotBlank()) {
                    Text(p.seller, Modifier.fillMaxWidth(), Color.LightGray, fontSize = 11.sp)
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Both this button and the like button use s.pending == null as their enabled
                    // flag.
                    Marketplace106Action(
                        label = when (mode) { MarketMode.BUY -> "Купить"; MarketMode.SELL -> "Продать"; MarketMode.EDIT -> "Изменить"; MarketMode.HISTORY -> "Подробнее" },
                        onClick = { onAction(MarketAction.Select(p.id, mode)) },
                        modifier = Modifier.weight(1f),
                        enabled = s.pending == null,
                        tag = "market-product-${p.id}",
                    )
                    // The like toggle appears only on the MAIN and FAVORITES tabs.
                    if (s.tab in setOf(MarketTab.MAIN, MarketTab.FAVORITES)) {
                        Marketplace106Favorite(p.liked, s.pending == null, "market-like-${p.id}") { onAction(MarketAction.Like(p.id)) }
                    }
                }
                if (compact && p.seller.isNotBlank()) {
                    Text(p.seller, Modifier.fillMaxWidth(), Color.LightGray, fontSize = 11.sp)
                }
            }
        }
    }
}
