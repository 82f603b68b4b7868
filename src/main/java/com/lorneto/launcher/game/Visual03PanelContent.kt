package com.lorneto.launcher.game

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorneto.launcher.core.game.FamilyAction
import com.lorneto.launcher.core.game.FamilyMenuState
import com.lorneto.launcher.core.game.FamilyShopItem
import com.lorneto.launcher.core.game.GamePreview
import com.lorneto.launcher.core.game.InventoryDefinition

private class Visual03PanelContent(
    private val item: FamilyShopItem,
    private val definition: InventoryDefinition?,
    private val state: FamilyMenuState,
    private val ready: Boolean,
    private val onAction: (FamilyAction) -> Unit,
    private val previewHeight: Dp,
) {
    /**
     * Declared on BoxScope, so it can only be called inside a Box.
     */
    @Composable
    fun BoxScope.Visual03Panel() {
        Column(
            modifier = Modifier.fillMaxWidth().padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            GameItemImage(
                itemName = item.title,
                modifier = Modifier.fillMaxWidth().height(previewHeight),
                image = definition?.image.orEmpty(),
                preview = definition?.modelId?.let { GamePreview(definition.renderType, it) },
            )
            Text(
                text = item.title,
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Visual03Image(
                    name = "ic_money_star_2",
                    modifier = Modifier.size(20.dp),
                )
                Text(
                    text = "${item.price} семейных токенов",
                    color = Color(0xFFCCCCCC),
                    fontSize = 11.sp,
                )
            }
            // Unknown token count is treated as -1, so a non-negative price stays unbuyable until
            // tokens are known. Buying also waits for ready.
            val canBuy = ready && (state.tokens ?: -1) >= item.price
            Visual03Button(
                text = "Купить",
                enabled = canBuy,
                modifier = Modifier.fillMaxWidth().testTag("family-shop-buy-${item.id}"),
                onClick = { onAction(FamilyAction.ShopBuy(item.id)) },
            )
        }
    }
}
