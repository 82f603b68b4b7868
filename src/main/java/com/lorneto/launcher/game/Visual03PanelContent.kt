/*
 * Renders the contents of two kinds of Compose cards: a family shop item and a tuning part offer.
 * The shop card shows a preview image, the title and the price. Its buy button dispatches ShopBuy
 * only when the screen is ready and the token balance covers the price. The tuning card picks its
 * status text and buttons from part.status and the bought flag. Buying a part does not call
 * onAction; it writes the pending action and a prompt into the shared confirmation state. Install
 * and remove both dispatch TuningAction.Install, and remove sets the remove flag. The private
 * helpers at the end build these click lambdas, and the card remembers them per part.
 */
package com.lorneto.launcher.game

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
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
import com.lorneto.launcher.core.game.TuningAction
import com.lorneto.launcher.core.game.TuningOffer
import com.lorneto.launcher.core.game.TuningPart
import com.lorneto.launcher.core.game.TuningState


/**
 * Holds everything one shop card needs. Visual03Panel is a BoxScope extension, so it can only be
 * called from inside a Box.
 */
internal class Visual03PanelContent(
    private val item: FamilyShopItem,
    private val definition: InventoryDefinition?,
    private val state: FamilyMenuState,
    private val ready: Boolean,
    private val onAction: (FamilyAction) -> Unit,
    private val previewHeight: Dp,
) {
    @Composable
    fun BoxScope.Visual03Panel() {
        Column(
            modifier = Modifier.fillMaxWidth().padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // If definition is null, there is no preview and imageUrl comes from orEmpty. A
            // preview is built only when modelId is non-null, paired with the definition's
            // renderType.
            GameItemImage(
                description = item.title,
                modifier = Modifier.fillMaxWidth().height(previewHeight),
                imageUrl = definition?.image.orEmpty(),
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
            // A null token count becomes -1, so it never covers a non-negative price. For example,
            // 50 tokens against a price of 40 enables the button, but null tokens against a price
            // of 0 gives -1 >= 0, which is false.
            val canBuy = ready && (state.tokens ?: -1) >= item.price
            // The test tag embeds item.id, so each card's buy button can be found separately.
            Visual03Button(
                label = "Купить",
                enabled = canBuy,
                modifier = Modifier.fillMaxWidth().testTag("family-shop-buy-${item.id}"),
                onClick = { onAction(FamilyAction.ShopBuy(item.id)) },
            )
        }
    }
}

/**
 * Holds the inputs for one tuning offer card. The confirmation state is shared with the caller and
 * receives the pending buy action together with its prompt text.
 */
internal class Visual03TuningPanelContent(
    private val bought: Boolean,
    private val part: TuningPart,
    private val offer: TuningOffer,
    private val ready: Boolean,
    private val state: TuningState,
    private val onAction: (TuningAction) -> Unit,
    private val confirmation: MutableState<Pair<TuningAction, String>?>,
) {
    // Content of a single offer card inside a Visual03Panel.
    @Composable
    operator fun invoke(
        scope: BoxScope,
    ) {
        // The scope parameter is not used in the body. The column stacks the icon and title row,
        // the status line and the action buttons.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(9.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
            content = {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    content = {
                        TuningIcon(
                            name = offer.icon,
                            modifier = Modifier.size(32.dp),
                        )
                        Spacer(modifier = Modifier.width(9.dp))
                        Text(
                            text = offer.title,
                            color = Color.White,
                            fontSize = 13.sp,
                        )
                    },
                )
                Text(
                    text = when {
                        // The order of checks matters: bought overrides any status, and status 2
                        // is checked before status 1. Any other status shows the price, so status
                        // 0 with bought false shows the offer price.
                        bought -> "Покупка подтверждена"
                        part.status == 2 -> "Установлено"
                        part.status == 1 -> "Куплено"
                        else -> "${offer.price} ₽"
                    },
                    color = Color.LightGray,
                    fontSize = 12.sp,
                )
                if (part.status == 0) {
                    // The buy branch runs only for status 0, where bought turns the label into a
                    // confirmed state.
                    val label = when {
                        bought -> "Подтверждено"
                        else -> "Купить"
                    }
                    // The lambda is rebuilt only when part or offer changes, so the prompt text
                    // follows the current offer.
                    val action = remember(part, offer) {
                        buyAction(
                            part = part,
                            offer = offer,
                            confirmation = confirmation,
                        )
                    }
                    val tag = "tuning-buy-${part.id}"
                    // The button needs ready, not yet bought, and enough money. For example, money
                    // 900 against a price of 1000 keeps it disabled.
                    Visual03Button(
                        label = label,
                        onClick = action,
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag(tag),
                        enabled = ready &&
                            bought.not() &&
                            state.money >= offer.price,
                        background = "tuning_bg_button_back",
                    )
                } else {
                    // This branch covers every non-zero status, so Install is shown for both 1 and
                    // 2.
                    val installModifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .testTag("tuning-install-${part.id}")
                    // The lambda is rebuilt when the callback or the part changes, so it always
                    // dispatches for the current part id.
                    val installAction = remember(onAction, part) {
                        installAction(
                            onAction = onAction,
                            part = part,
                        )
                    }
                    Button(
                        onClick = installAction,
                        modifier = installModifier,
                        enabled = ready,
                        content = {
                            Text(text = "Установить")
                        },
                    )
                    // The remove button appears only when state.window is 1 or 2, and it is hidden
                    // for any other value.
                    if (state.window in setOf(1, 2)) {
                        val removeModifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .testTag("tuning-remove-${part.id}")
                        val removeAction = remember(onAction, part) {
                            removeAction(
                                onAction = onAction,
                                part = part,
                            )
                        }
                        // Removal is enabled only for a part whose status is 2, and only while
                        // ready.
                        OutlinedButton(
                            onClick = removeAction,
                            modifier = removeModifier,
                            enabled = ready &&
                                part.status == 2,
                            content = {
                                Text(text = "Снять")
                            },
                        )
                    }
                }
            },
        )
    }
}

/**
 * Instead of dispatching, this stores the BuyPart action and a prompt naming the title and price
 * in confirmation. Acting on it is left to whatever reads that state.
 */
private fun buyAction(part: TuningPart, offer: TuningOffer, confirmation: MutableState<Pair<TuningAction, String>?>): () -> Unit =
    { confirmation.value = TuningAction.BuyPart(part.id) to "Купить ${offer.title} за ${offer.price} ₽?" }

/**
 * Sends Install for the part id, with the remove flag left at its default.
 */
private fun installAction(onAction: (TuningAction) -> Unit, part: TuningPart): () -> Unit =
    { onAction(TuningAction.Install(part.id)) }

/**
 * Removal reuses the Install action with remove = true rather than a separate action type.
 */
private fun removeAction(onAction: (TuningAction) -> Unit, part: TuningPart): () -> Unit =
    { onAction(TuningAction.Install(part.id, remove = true)) }
