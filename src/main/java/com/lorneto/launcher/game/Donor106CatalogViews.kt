/*
 * Renders the deposit and family screens with Compose, driven by lists of packages, tasks and
 * rewards from a Donor106ClientCatalog. The deposit view keeps the amount, nickname, e-mail and
 * chosen package in saveable local state. It either passes that state and its edit callbacks to
 * Donate106DepositForm or draws its own two-column layout: package list on one side, input fields
 * on the other. The family content switches on the menu page: the top-rewards page shows a
 * horizontal row of reward cards, and any other page shows a selectable task list beside the
 * chosen task's details. Both family views use Family106RewardValues for the money, score and
 * token lines, and they reach outside only through onAction.
 */
package com.lorneto.launcher.game

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorneto.launcher.core.game.DonateGuiState
import com.lorneto.launcher.core.game.Donor106ClientCatalog
import com.lorneto.launcher.core.game.FamilyAction
import com.lorneto.launcher.core.game.FamilyMenuState
import com.lorneto.launcher.core.game.FamilyPage

/**
 * Package choice and the amount field are linked both ways. Choosing a package writes its coin
 * count into the amount, and any manual amount edit clears the chosen id, so a row stays
 * highlighted only while the amount still equals its coins. Submission is drawn disabled, so in
 * this layout onBack is the only caller-supplied callback a click can reach.
 */
@Composable
fun Donate106DepositView(state: DonateGuiState, catalog: Donor106ClientCatalog, onBack: () -> Unit) {
    // Each draft is keyed on its value in state, so when the suggested amount, nickname or e-mail
    // in state changes, the local text is discarded and reseeded. A null resultRequiredCoins
    // starts the amount empty.
    var amount by rememberSaveable(state.resultRequiredCoins) { mutableStateOf(state.resultRequiredCoins?.toString().orEmpty()) }
    var nickname by rememberSaveable(state.depositNickname) { mutableStateOf(state.depositNickname) }
    var email by rememberSaveable(state.depositEmail) { mutableStateOf(state.depositEmail) }
    // The selected package id is keyed on the suggested amount, so it is cleared whenever the
    // amount is reseeded.
    // It is null until a package is picked and again after any manual amount edit.
    var selected by rememberSaveable(state.resultRequiredCoins) { mutableStateOf<String?>(null) }
    val amountNumber = amount.toIntOrNull()
    // toIntOrNull gives null for an empty field, and null is not in the range, so an empty amount
    // is invalid. The seven-digit input limit still admits values up to 9 999 999, so "1500000"
    // passes the filter but fails this check.
    val amountValid = amountNumber in 1..1_000_000
    // When LocalDonate106 supplies a value, Donate106DepositForm draws the whole screen with the
    // same drafts and edit rules, and the built-in layout below is skipped.
    if (LocalDonate106.current != null) {
        Donate106DepositForm(
            state = state, catalog = catalog, amount = amount, nickname = nickname, email = email,
            selected = selected, validAmount = amountValid,
            onAmount = { if (it.length <= 7 && it.all { c -> c in '0'..'9' }) { amount = it; selected = null } },
            onNickname = { if (it.length <= 24) nickname = it },
            onEmail = { if (it.length <= 254) email = it },
            onPackage = { selected = it.id; amount = it.coins.toString() },
            onBack = onBack,
        )
        return
    }
    Row(
        Modifier.fillMaxSize().testTag("donate-deposit"),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            Modifier.weight(0.90f).fillMaxHeight(),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("ПРЕДЛОЖЕНИЯ", color = DonateGold, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            LazyColumn(
                Modifier.weight(1f).testTag("donate-deposit-packages"),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The empty-state entry sits inside the list, so the header and back button keep
                // their places when the catalog has no packages.
                if (catalog.packages.isEmpty()) item { DonateEmptyState("Список пакетов недоступен.") }
                // Package ids serve as lazy-list keys, so they must be unique within the catalog.
                items(catalog.packages, key = { it.id }) { coinPackage ->
                    val checked = selected == coinPackage.id || amount == coinPackage.coins.toString()
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable { selected = coinPackage.id; amount = coinPackage.coins.toString() }
                            .semantics {
                                role = Role.RadioButton
                                contentDescription = coinPackage.title
                                // Unchecked rows get an empty state description, so only the
                                // highlighted row announces a selection.
                                stateDescription = if (checked) "Выбрано" else ""
                            }
                            .border(1.dp, if (checked) DonateGold else Color.LightGray.copy(alpha = .35f), RoundedCornerShape(6.dp))
                            .background(Color.Black.copy(alpha = .42f), RoundedCornerShape(6.dp))
                            .padding(10.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The radio button gets no click handler of its own. The whole row takes
                        // the click and the radio semantics, so there is a single touch target.
                        RadioButton(checked, null)
                        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            Text(coinPackage.title, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            Text("${donateNumber(coinPackage.coins)} Y-COIN · ${coinPackage.priceLabel}", color = Color.LightGray, fontSize = 11.sp)
                        }
                    }
                }
            }
            DonateActionButton("Назад", onBack, Modifier.fillMaxWidth(), neutral = true, tag = "donate-deposit-back")
        }
        Column(Modifier.weight(1.10f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
            Text("ПОПОЛНЕНИЕ Y-COIN", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            // Without a server in state, a generic current-server label is shown.
            Text(state.depositServer?.let { "Сервер $it" } ?: "Текущий сервер", color = Color.LightGray, fontSize = 12.sp)
            Column(
                Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                OutlinedTextField(
                    amount,
                    { if (it.length <= 7 && it.all { c -> c in '0'..'9' }) { amount = it; selected = null } },
                    Modifier.fillMaxWidth().testTag("donate-deposit-amount"),
                    label = { Text("Сумма Y-Coin") },
                    isError = amount.isNotEmpty() && !amountValid,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
                // The hint appears only once something has been typed. An empty field is also
                // invalid but shows no error.
                if (amount.isNotEmpty() && !amountValid) Text("Введите от 1 до 1 000 000", color = Color(0xFFFFB4A6), fontSize = 11.sp)
                OutlinedTextField(nickname, { if (it.length <= 24) nickname = it }, Modifier.fillMaxWidth().testTag("donate-deposit-nickname"), label = { Text("Никнейм") }, singleLine = true)
                OutlinedTextField(email, { if (it.length <= 254) email = it }, Modifier.fillMaxWidth().testTag("donate-deposit-email"), label = { Text("E-mail") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email), singleLine = true)
                // The balance shown comes from state.coins and does not depend on the entered
                // amount.
                Text("Пополнение временно недоступно. Текущий баланс: ${donateNumber(state.coins)} Y-Coin.", color = Color.LightGray, fontSize = 12.sp)
                DonateActionButton("Пополнить", {}, Modifier.fillMaxWidth(), enabled = false, tag = "donate-deposit-submit")
            }
        }
    }
}

/**
 * The ColumnScope receiver lets both branches take weight(1f) in the caller's column. On the
 * TOP_REWARDS page the reward cards replace the task layout entirely. On every other page the task
 * list is shown, including HOME.
 */
@Composable
fun ColumnScope.Family106CatalogContent(
    state: FamilyMenuState,
    catalog: Donor106ClientCatalog,
    onAction: (FamilyAction) -> Unit,
) {
    if (state.page == FamilyPage.TOP_REWARDS) {
        Family106TopRewards(catalog, Modifier.weight(1f))
        return
    }
    // Only the id is saved. A null id, or one no longer in the catalog, falls back to the first
    // task. With tasks 4 and 7 and nothing picked, task 4 is shown and its row is checked. An
    // empty task list leaves selected null.
    var selectedId by rememberSaveable { mutableStateOf<Int?>(null) }
    val selected = catalog.tasks.firstOrNull { it.id == selectedId } ?: catalog.tasks.firstOrNull()
    Row(
        Modifier.fillMaxWidth().weight(1f).testTag("family-quests"),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            Modifier.weight(1f).fillMaxHeight(),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("СЕМЕЙНЫЕ ЗАДАНИЯ", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            LazyColumn(Modifier.fillMaxWidth().weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                if (catalog.tasks.isEmpty()) item { DonateEmptyState("Список заданий недоступен.") }
                // Task ids are lazy-list keys and must be unique. The checked mark follows the
                // resolved selection, including the first-task fallback.
                items(catalog.tasks, key = { it.id }) { task ->
                    val checked = task.id == selected?.id
                    Row(
                        Modifier.fillMaxWidth()
                            .clickable { selectedId = task.id }
                            .semantics { role = Role.RadioButton; stateDescription = if (checked) "Выбрано" else "" }
                            .border(1.dp, if (checked) DonateGold else Color.LightGray.copy(alpha = .30f), RoundedCornerShape(6.dp))
                            .background(Color.Black.copy(alpha = .36f), RoundedCornerShape(6.dp))
                            .padding(8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(checked, null)
                        Column {
                            Text(task.title, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
            }
        }
        Column(
            Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // With no tasks the details block is skipped, but the notice and both buttons below
            // still render.
            selected?.let { task ->
                Text(task.title, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.testTag("family-quest-title"))
                Text(task.description, color = Color.White, fontSize = 12.sp, modifier = Modifier.testTag("family-quest-description"))
                Text("НАГРАДА", color = DonateGold, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Family106RewardValues(task.money, task.score, task.tokens)
            }
            Text("Запуск заданий временно недоступен.", color = Color.LightGray, fontSize = 12.sp)
            Visual03Button("Начать задание", {}, Modifier.fillMaxWidth().testTag("family-quest-start"), enabled = false)
            // Back is disabled while state.pending is non-null. Otherwise it sends Navigate(HOME)
            // through onAction, the only action this content emits.
            Visual03Button("К обзору", { onAction(FamilyAction.Navigate(FamilyPage.HOME)) }, Modifier.fillMaxWidth().testTag("family-quest-back"), enabled = state.pending == null)
        }
    }
}

@Composable
private fun Family106TopRewards(catalog: Donor106ClientCatalog, modifier: Modifier) {
    // Podium order: second place, first place, third place, then the rest by place.
    val rewards = catalog.rewards.sortedBy { when(it.place) { 1 -> 1; 2 -> 0; 3 -> 2; else -> it.place } }
    Column(
        modifier.fillMaxWidth().testTag("family-top-rewards"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("НАГРАДЫ РЕЙТИНГА", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        // The notice is added above the row rather than replacing it, and the empty row still
        // takes the remaining height.
        if (rewards.isEmpty()) Text("Награды пока не опубликованы.", color = Color.LightGray, fontSize = 12.sp)
        LazyRow(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Places are the lazy-row keys, so each place may appear only once in the rewards.
            items(rewards, key = { it.place }) { reward ->
                Column(
                    Modifier.fillMaxHeight().width(112.dp)
                        .border(1.dp, if (reward.place == 1) DonateGold else Color.LightGray.copy(alpha = .35f), RoundedCornerShape(6.dp))
                        .background(Color.Black.copy(alpha = .42f), RoundedCornerShape(6.dp))
                        .padding(8.dp),
                    verticalArrangement = Arrangement.spacedBy(5.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    PlaceIndicator(reward.place)
                    Text("Место ${reward.place}", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    Family106RewardValues(reward.money, reward.score, reward.tokens)
                }
            }
        }
    }
}

/**
 * Emits its lines straight into the caller's layout with no wrapper, so they take on the caller's
 * spacing and alignment. Each value appears only when positive. The placeholder appears only when
 * all three are exactly zero, so a negative value with the other two at zero renders no line at
 * all.
 */
@Composable
private fun Family106RewardValues(money: Int, score: Int, tokens: Int) {
    if (money > 0) Text("${donateNumber(money)} ₽", color = Color.White, fontSize = 12.sp)
    if (score > 0) Text("${donateNumber(score)} очков", color = Color.White, fontSize = 12.sp)
    if (tokens > 0) Text("${donateNumber(tokens)} токенов", color = DonateGold, fontSize = 12.sp)
    if (money == 0 && score == 0 && tokens == 0) Text("Данные не указаны", color = Color.LightGray, fontSize = 12.sp)
}

@Composable
private fun DonateEmptyState(text: String) {
    Text(text, Modifier.fillMaxWidth().padding(8.dp), color = Color.LightGray, fontSize = 12.sp)
}

// Gold, silver and bronze for the podium places, grey for the rest.
@Composable
private fun PlaceIndicator(place: Int) {
    val color = when (place) { 1 -> DonateGold; 2 -> Color(0xFFC0C0C0); 3 -> Color(0xFFCD7F32); else -> Color.Gray }
    Box(Modifier.size(28.dp).background(color, CircleShape), contentAlignment = Alignment.Center) {
        Text("$place", color = DonateBlack, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}
