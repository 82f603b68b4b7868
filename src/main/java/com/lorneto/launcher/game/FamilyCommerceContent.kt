/*
 * Draws the family shop, token purchase and colour pages of the family menu from a
 * FamilyMenuState. Every request control shares one readiness check: nothing pending and the
 * finances known. The shop lays ClientFamilyProtocol.shop out as a grid whose column count and
 * preview height follow the available space. The token page runs a two-step flow in which a server
 * quote must arrive before buying, and the colour page offers one button per palette entry that
 * only the leader can use. Pages other than these three emit nothing.
 */
package com.lorneto.launcher.game

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorneto.launcher.core.game.ClientFamilyProtocol
import com.lorneto.launcher.core.game.FamilyAction
import com.lorneto.launcher.core.game.FamilyEdit
import com.lorneto.launcher.core.game.FamilyMenuState
import com.lorneto.launcher.core.game.FamilyPage
import com.lorneto.launcher.core.game.InventoryDefinition

private val commerceTitleLambda: @Composable BoxScope.() -> Unit = { Text("СЕМЕЙНЫЕ ТОКЕНЫ", Modifier.align(Alignment.Center), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold) }

private val quantityButtonLambda: @Composable RowScope.() -> Unit = {
    Text("Указать количество")
}

@Composable
fun ColumnScope.FamilyCommerceContent(
    state: FamilyMenuState,
    catalog: Map<Int, InventoryDefinition>,
    onAction: (FamilyAction) -> Unit,
    onEdit: (FamilyEdit) -> Unit,
) {
    // Actions are only allowed when nothing is pending and the finances are known.
    val ready = state.pending == null && !state.financialUnknown

    when (state.page) {
        // BoxWithConstraints measures the space the weighted box gets. Under 650dp wide gives 2
        // columns, otherwise 4; under 240dp high shrinks previews from 85dp to 48dp. So a 600 by
        // 300dp area gets 2 columns with 85dp previews.
        FamilyPage.SHOP -> BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            val columns = if (maxWidth < 650.dp) 2 else 4
            val previewHeight = if (maxHeight < 240.dp) 48.dp else 85.dp
            LazyVerticalGrid(
                columns = GridCells.Fixed(columns),
                modifier = Modifier.fillMaxSize().testTag("family-shop-grid"),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),

            ) {
                // Shop entries are keyed by id, which must be unique within the grid.
                // catalog[item.inventoryId] is null when the catalog has no definition for that
                // entry, and that null is passed on as is.
                items(ClientFamilyProtocol.shop, key = { item -> item.id }) { item ->
                    Visual03Panel("bg_rectangle_black65_cr4", Modifier.fillMaxWidth()) {
                        with(Visual03PanelContent(item, catalog[item.inventoryId], state, ready, onAction, previewHeight)) { Visual03Panel() }
                    }
                }
            }
        }

        // The token page scrolls as a whole, so the quote and buy button can be scrolled into view
        // on short screens.
        FamilyPage.TOKENS -> Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Visual03Panel(
                "bg_families_top_dialog_buy_token",
                Modifier.fillMaxWidth().height(48.dp),
            ) {}
            // Tokens show a dash until known, and the BC balance part is appended only when
            // bcBalance is non-null.
            Text(
                "Токены: ${state.tokens ?: "—"}" +
                    state.bcBalance?.let { "   \u00b7   BC: $it" }.orEmpty(),
                color = Color.White,
            )
            // Asks the server to quote a purchase of 10 tokens.
            OutlinedButton(
                onClick = { onEdit(FamilyEdit(null, "10", true)) },
                modifier = Modifier.heightIn(min = 48.dp).testTag("family-token-amount"),
                enabled = ready,
            ) {
                Text("Рассчитать стоимость")
            }
            // Copying tokenQuote into a local allows the smart cast. The buy button exists only
            // once the server has sent a quote, and BuyTokens carries that quote, so the purchase
            // uses its count and price.
            val quote = state.tokenQuote
            if (quote != null) {
                Text(
                    "${quote.count} токенов · ${quote.price} BC",
                    color = Color.White, fontSize = 16.sp,
                )
                // The fourth argument is the same ready flag, so buying is blocked while any
                // request is pending or the finances are unknown.
                Visual03Button(
                    "Купить по цене сервера",
                    { onAction(FamilyAction.BuyTokens(quote)) },
                    Modifier.testTag("family-token-buy"),
                    ready,
                )
            }
            Text(
                "Сначала сервер рассчитывает стоимость. Покупка выполняется после подтверждения.",
                color = Color(0xFFBBBBBB), fontSize = 12.sp,
            )
        }

        // This branch emits the heading and the grid straight into the column, and only the grid
        // takes the weighted height.
        FamilyPage.COLORS -> {
            Text("ЦВЕТ СЕМЬИ", fontWeight = FontWeight.Bold, color = Color.White)
            LazyVerticalGrid(
                columns = GridCells.Adaptive(80.dp),
                modifier = Modifier.weight(1f).fillMaxWidth().testTag("family-colors-grid"),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Palette positions serve as both keys and colour ids. Position i is compared with
                // state.colorId to mark the current colour and is passed on for the click.
                items(ClientFamilyProtocol.palette.indices.toList(), key = { i -> i }) { index ->
                    Column(Modifier.fillMaxWidth()) {
                        // The swatch is filled from the palette entry at this position.
                        Spacer(Modifier.fillMaxWidth().height(48.dp).background(Color(ClientFamilyProtocol.palette[index])))
                        // Only the leader may change the colour (ClientFamilyProtocol.prepare); the
                        // current colour is marked selected.
                        Visual03Button(
                            "ВЫБРАТЬ",
                            FamilyColorClick(onAction, index),
                            Modifier.fillMaxWidth().testTag("family-color-$index"),
                            enabled = ready && state.leader,
                            selected = state.colorId == index,
                        )
                    }
                }
            }
        }
        else -> Unit
    }
}
