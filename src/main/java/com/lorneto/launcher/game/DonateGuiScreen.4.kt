/*
 * Renders the body of the buy-confirmation popup for one donate item: the question with the quoted
 * price, an optional colour line, at most one catalog or balance warning, and an unavailability
 * notice. The Confirm button is enabled only when ready, confirmed, affordable and the item's
 * limit is not 0, and its click checks the same conditions again. Confirm sets submitted, clears
 * confirmation and then calls onBuy, while Cancel only clears confirmation.
 */
package com.lorneto.launcher.game

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorneto.launcher.core.game.DonateCarColor
import com.lorneto.launcher.core.game.DonateGuiState
import com.lorneto.launcher.core.game.DonateItem

// Uses these members declared elsewhere in the same file:
//   private fun quotedPriceOf(quotedPrice: MutableIntState): Int
//   private fun setConfirmation(confirmation: MutableState<Pair<DonateItem, DonateCarColor>?>, value: Pair<DonateItem, DonateCarColor>?)
//   private fun setSubmitted(submitted: MutableState<Boolean>, value: Boolean)

// Content of the purchase confirmation popup.
@Composable
private fun ColumnScope.DonateConfirmation(snapshot: DonateItem, selectedColor: DonateCarColor?, confirmed: Boolean, affordable: Boolean, state: DonateGuiState, quotedPrice: MutableIntState, ready: Boolean, submitted: MutableState<Boolean>, onBuy: (DonateItem, DonateCarColor?) -> Unit, confirmation: MutableState<Pair<DonateItem, DonateCarColor>?>) {
    // Throws IllegalStateException if no LocalDonate106 value is provided above this composable.
    val m = checkNotNull(LocalDonate106.current)
    // The price shown comes from the quotedPrice state through quotedPriceOf, not from the
    // snapshot.
    Donate106Question(snapshot, quotedPriceOf(quotedPrice))
    // Nothing is drawn when no colour is selected.
    selectedColor?.let { color -> Donate106Label("Цвет: ${color.gameColor}", Modifier.fillMaxWidth(), size = m.sp(10f), align = TextAlign.Center) }
    // Only one warning is shown, and a stale catalog takes precedence over a low balance.
    if (!confirmed) {
        Text("Каталог или цена изменились. Откройте товар заново.", color = Color(0xFFFFB4A6), fontSize = 12.sp)
    } else if (!affordable) {
        Text("Недостаточно Y-Coin. Баланс: ${donateNumber(state.coins)}", color = Color(0xFFFFB4A6), fontSize = 12.sp)
    }
    // A missing limit entry counts as 1, so only an explicit 0 marks the item unavailable.
    val limit = state.limits[snapshot.id] ?: 1
    if (limit == 0) Text("Товар стал недоступен. Закройте подтверждение и обновите каталог.", color = Color(0xFFFFB4A6), fontSize = 12.sp, modifier = Modifier.testTag("donate-confirm-unavailable"))
    Row(Modifier.fillMaxWidth().padding(top = 22.dp).padding(horizontal = 5.dp), horizontalArrangement = Arrangement.spacedBy(m.dp(10f)), verticalAlignment = Alignment.Top) {
        // This uses the same limit lookup and default as above.
        val canBuy = ready && confirmed && affordable && (state.limits[snapshot.id] ?: 1) != 0
        DonateActionButton("Подтвердить", modifier = Modifier.weight(1f), enabled = canBuy, tag = "donor-confirm-accept", visualHeight = 28f, fontSize = 11f, onClick = {
            if (ready && confirmed && affordable && (state.limits[snapshot.id] ?: 1) != 0) {
                // Submitted is set and the popup is cleared before onBuy runs.
                setSubmitted(submitted, true)
                setConfirmation(confirmation, null)
                onBuy(snapshot, selectedColor)
            }
        })
        // Cancel leaves submitted unchanged and never calls onBuy.
        DonateActionButton("Отмена", modifier = Modifier.weight(1f), neutral = true, tag = "donor-confirm-cancel", visualHeight = 28f, fontSize = 11f, onClick = { setConfirmation(confirmation, null) })
    }
}
