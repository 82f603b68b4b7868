/*
 * Draws the Y-Coin deposit screen as two side-by-side halves: a left column with the scrollable
 * coin-package offers, a nickname field, server and balance notices and a back button, and a right
 * form panel with amount and email fields. Every value shown is passed in, and each edit or choice
 * goes back out through the callbacks, so the caller owns all state, including whether the amount
 * is valid. Each composable reads its scaling helpers and panel styling from LocalDonate106, which
 * must be provided above this tree or checkNotNull throws IllegalStateException.
 */
package com.lorneto.launcher.game

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.heightIn
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.lorneto.launcher.core.game.CoinPackage106
import com.lorneto.launcher.core.game.DonateGuiState
import com.lorneto.launcher.core.game.Donor106ClientCatalog

@Composable
fun Donate106DepositForm(
    state: DonateGuiState,
    catalog: Donor106ClientCatalog,
    amount: String,
    nickname: String,
    email: String,
    selected: String?,
    validAmount: Boolean,
    onAmount: (String) -> Unit,
    onNickname: (String) -> Unit,
    onEmail: (String) -> Unit,
    onPackage: (CoinPackage106) -> Unit,
    onBack: () -> Unit
) = with(checkNotNull(LocalDonate106.current)) {
    BoxWithConstraints(Modifier.fillMaxSize().testTag("donate-deposit").padding(horizontal = dp(20f), vertical = 4.dp)) {
        val shellHeight = maxHeight
        // The form panel needs room for three fixed-height pieces: two 48.dp inputs plus the title
        // strip, and 20.dp of padding and spacing. If dp(26f) gave 26.dp and dp(170f) gave 170.dp,
        // 144 + 26 + 20 = 190.dp would beat 170.dp and become the minimum.
        val formMin = maxOf(dp(170f), 144.dp + dp(26f) + 20.dp)
        // Clamped so the panel never grows taller than the space this box measured.
        val formHeight = formMin.coerceAtMost(shellHeight)
        // The Row centres the right panel vertically, so the gap above it is half the unused
        // height. Padding the left column by the same gap lines up the tops of both halves. For
        // example, a 300.dp shell with a 190.dp form gives 55.dp.
        val balanceTop = ((shellHeight - formHeight) / 2).coerceAtLeast(0.dp)
        Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(dp(20f)), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f).fillMaxHeight().padding(top = balanceTop), verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
                // Weight 1f lets the offers panel take whatever height is left after the input,
                // notices and button below it.
                DonatePanel("bg_rectangle_blue_crb15", Modifier.weight(1f).fillMaxWidth()) {
                    Column(Modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {
                        DonatePanel("bg_rectangle_yellow_crt15", Modifier.fillMaxWidth().height(dp(26f))) {
                            Donate106FittedLabel("ПРЕДЛОЖЕНИЯ", sp(11f), Modifier.fillMaxSize(), DonateBlack)
                        }
                        LazyColumn(Modifier.fillMaxWidth().weight(1f).padding(5.dp).testTag("donate-deposit-packages"), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            // With no packages, one placeholder row is shown instead; items()
                            // below then adds nothing.
                            if (catalog.packages.isEmpty()) {
                                item {
                                    Donate106Label("Предложения пока недоступны.", Modifier.fillMaxWidth().padding(8.dp), sp(10f), align = TextAlign.Center)
                                }
                            }
                            val rows = catalog.packages
                            // Rows are keyed by package id, so ids must be unique within the list,
                            // because LazyColumn rejects duplicate keys.
                            items(rows.size, key = { rows[it].id }) { index ->
                                Donate106PackageItem(rows, index, selected, onPackage)
                            }
                        }
                    }
                }
                Donate106DepositInput(nickname, onNickname, "Никнейм", "donate-deposit-nickname", KeyboardType.Text)
                // A null depositServer falls back to a generic current-server caption.
                Donate106Label(state.depositServer?.let { "Сервер $it" } ?: "Текущий сервер", Modifier.fillMaxWidth(), sp(9f), align = TextAlign.Center)
                // Shows the current coin balance, formatted by donateNumber, next to the
                // unavailability notice.
                Donate106Label(
                    "Пополнение временно недоступно. Текущий баланс: ${donateNumber(state.coins)} Y-Coin.",
                    modifier = Modifier.fillMaxWidth(),
                    size = sp(9f),
                    align = TextAlign.Center,
                    maxLines = 3
                )
                DonateActionButton("Назад", onBack, Modifier.fillMaxWidth(), neutral = true, tag = "donate-deposit-back")
            }
            DonatePanel("bg_donate_tile_blue", Modifier.weight(1f).height(formHeight).testTag("donate-deposit-form-panel")) {
                Column(Modifier.fillMaxSize().padding(horizontal = dp(20f)).padding(top = 8.dp, bottom = 4.dp), verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
                    Donate106FittedLabel("ПОПОЛНЕНИЕ Y-COIN", sp(14f), Modifier.fillMaxWidth().height(dp(26f)))
                    // The fields scroll, so they stay reachable when formHeight has been clamped
                    // below formMin.
                    Column(Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()), Arrangement.Top, Alignment.Start) {
                        Donate106DepositInput(amount, onAmount, "Количество Y-Coin", "donate-deposit-amount", KeyboardType.Number)
                        // The range hint appears only once something is typed and the caller's
                        // validAmount check fails. An empty field shows no error.
                        if (amount.isNotEmpty() && !validAmount) Donate106Label("Введите от 1 до 1 000 000", size = sp(9f), color = Color(0xFFFFB4A6))
                        Donate106DepositInput(email, onEmail, "Электронная почта", "donate-deposit-email", KeyboardType.Email)
                    }
                    // Submitting is disabled here; the button has no action.
                    DonateActionButton("Пополнить", {}, Modifier.fillMaxWidth(), enabled = false, tag = "donate-deposit-submit", visualHeight = 32f, labelSize = 11f)
                }
            }
        }
    }
}

/**
 * A single-line, white, centred text field drawn over a rounded pill, with its keyboard type
 * chosen by the caller. The text is fully controlled: it shows only the value passed in, so
 * onValue must feed the new text back or typing has no visible effect.
 */
@Composable
private fun Donate106DepositInput(value: String, onValue: (String) -> Unit, hint: String, tag: String, keyboardType: KeyboardType) = with(checkNotNull(LocalDonate106.current)) {
    BasicTextField(
        value, onValue, Modifier.fillMaxWidth().height(48.dp).testTag(tag),
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType), singleLine = true,
        cursorBrush = SolidColor(Color.White),
        textStyle = LocalTextStyle.current.copy(color = Color.White, fontSize = sp(10f), fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, lineHeight = sp(13f)),
        decorationBox = { inner ->
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // Pill background behind the text.
                Box(Modifier.fillMaxWidth().height(dp(26f)).background(Color(0xFF6D7999), RoundedCornerShape(13.dp)))
                // The hint and the real text share this centred box, so the hint sits where typed
                // text will appear.
                Box(Modifier.fillMaxWidth().padding(horizontal = 5.dp), contentAlignment = Alignment.Center) {
                    // The hint is drawn only while the value is empty and disappears with the
                    // first character.
                    if (value.isEmpty()) Donate106Label(hint, Modifier.fillMaxWidth(), sp(10f), Color.White.copy(alpha = .8f), align = TextAlign.Center)
                    inner()
                }
            }
        }
    )
}

// One coin package of the offers list; the selected one is highlighted.
@Composable
private fun Donate106PackageItem(rows: List<CoinPackage106>, index: Int, selected: String?, onPackage: (CoinPackage106) -> Unit) = with(checkNotNull(LocalDonate106.current)) {
    // The index comes from items(rows.size), so it always lies within rows.
    val pack = rows[index]
    // A package is highlighted when its id equals selected. A null selected highlights none, and
    // the whole row is clickable.
    DonatePanel(
        if (pack.id == selected) "bg_rectangle_yellow_hgr_cr8" else "bg_rectangle_gray_cr8",
        Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("donate-deposit-package-${pack.id}").clickable { onPackage(pack) },
    ) {
        // Title, formatted coin count and price label are joined on one line, wrapping to at most
        // two lines.
        Donate106Label("${pack.title} · ${donateNumber(pack.coins)} Y-Coin · ${pack.priceLabel}", Modifier.fillMaxWidth().padding(8.dp), sp(10f), maxLines = 2)
    }
}
