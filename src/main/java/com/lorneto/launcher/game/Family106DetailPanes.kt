/*
 * Renders the family menu's members pane, cars pane and home screen from a FamilyMenuState, and
 * turns user input into FamilyAction values passed to onAction. The members and cars panes share
 * one layout: a Row with a lazy list on the left and a scrollable detail panel on the right. The
 * detail panel shows an entry only when the state's page is the matching detail page. While
 * state.pending is non-null, every control is disabled, so no second action can be sent before the
 * current one is answered. Operation buttons are also disabled unless ClientFamilyProtocol.prepare
 * accepts the action for the current state.
 */
package com.lorneto.launcher.game

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.semantics.Role
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorneto.launcher.core.game.ClientFamilyProtocol
import com.lorneto.launcher.core.game.FamilyAction
import com.lorneto.launcher.core.game.FamilyMemberOperation
import com.lorneto.launcher.core.game.FamilyMenuState
import com.lorneto.launcher.core.game.FamilyPage
import com.lorneto.launcher.core.game.GamePreview


/**
 * Members list and detail panel; selecting a row sends FamilyAction.Member with the member's name,
 * and the detail side reads state.member back once the page becomes MEMBER.
 */
@Composable
fun ColumnScope.Family106MembersPane(
    state: FamilyMenuState,
    onAction: (FamilyAction) -> Unit,
) {
    // Shared by every control in the pane, so all clicks stay blocked while a request is in
    // flight.
    val ready = state.pending == null
    val detailScroll = rememberScrollState()
    // Scroll the detail pane back to the top when the selection or page changes.
    LaunchedEffect(state.member?.name, state.page) {
        detailScroll.scrollTo(0)
    }
    // The list takes weight 0.90 and the detail panel 1.25, so the list gets 0.90 / 2.15, about
    // 42% of the width left after the 8dp gap.
    Row(
        modifier = Modifier.fillMaxWidth().weight(1f).testTag("family-members-pane"),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        LazyColumn(
            modifier = Modifier.weight(0.90f).fillMaxHeight()
                .testTag("family-members-list"),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            item { GameSectionHeader("Участники") }
            // Rows are keyed and matched for selection by name, so names in state.members must be
            // unique; LazyColumn rejects duplicate keys.
            items(state.members, key = { it.name }) { member ->
                val selected = state.member?.name == member.name
                GameListRow(
                    modifier = Modifier.height(56.dp),
                    title = member.name,
                    selected = selected,
                    enabled = ready,
                    onClick = remember(onAction, member.name) {
                        { onAction(FamilyAction.Member(member.name)) }
                    },
                ) {
                    Text(
                        text = "Ранг: ${member.rank}",
                        color = Color.LightGray,
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // The empty message waits until the MEMBERS page is in state.loaded, so the list shows
            // only its header before the first load rather than claiming the family is empty.
            if (state.members.isEmpty() && FamilyPage.MEMBERS in state.loaded) item {
                Text("В семье нет участников", color = Color.LightGray, fontSize = 12.sp)
            }
        }
        Visual03Panel("bg_rectangle_black65_cr4", Modifier.weight(1.25f).fillMaxHeight()) {
            // state.member can still be set after navigating back to MEMBERS; the page check makes
            // the panel show the placeholder in that case.
            val member = state.member.takeIf { state.page == FamilyPage.MEMBER }
            Column(
                modifier = Modifier.fillMaxSize()
                    .testTag("family-member-detail")
                    .verticalScroll(detailScroll)
                    .padding(10.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // With no member, the text tells whether the user should pick one (idle) or is
                // waiting on the server (pending).
                if (member == null) {
                    Text(
                        text = if (ready) "Выберите участника" else "Получаем данные сервера…",
                        color = Color.LightGray,
                        fontSize = 13.sp,
                    )
                    // Leaves the Column content early so none of the fields or buttons below are
                    // composed.
                    return@Column
                }
                Text(member.name, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                // The model preview appears only when the member has a skin value, and is built
                // from that value.
                member.skin?.let {
                    GameItemImage(
                        "Модель участника семьи",
                        Modifier.fillMaxWidth().height(130.dp),
                        preview = GamePreview(2, it),
                    )
                }
                Family106Field("Никнейм", member.name)
                // Missing numbers, and a blank rank, are shown as a dash so every row keeps a
                // value.
                Family106Field("Уровень", member.level?.toString() ?: "—")
                Family106Field("Ранг", member.rank.ifBlank { "—" })
                Family106Field("Предупреждения", member.warnings?.toString() ?: "—")
                Family106Field("Телефон", member.phone?.toString() ?: "—")
                Family106Field("Скин", member.skin?.toString() ?: "—")
                // Operations are hidden on the player's own entry and unless
                // ClientFamilyProtocol.allowed is true for at least one of 1, 2 or 3; any stops at
                // the first true.
                if (member.name != state.nickname && (1..3).any { ClientFamilyProtocol.allowed(state, it) }) {
                    // One button per FamilyMemberOperation entry in declaration order, tagged with
                    // the entry's name.
                    FamilyMemberOperation.entries.forEach { operation ->
                        val action = FamilyAction.MemberOperation(member.name, operation)
                    Visual03Button(
                        label = operation.title,
                        onClick = remember(onAction, action) { { onAction(action) } },
                        modifier = Modifier.fillMaxWidth().testTag("family-member-operation-${operation.name}"),
                        enabled = ready && runCatching {
                            ClientFamilyProtocol.prepare(state, action)
                        }.isSuccess,
                    )
                    }
                }
                // Back button returns to the MEMBERS page; it uses the cancel background and is
                // also blocked while pending.
                Visual03Button(
                    label = "К участникам",
                    onClick = remember(onAction) { { onAction(FamilyAction.Navigate(FamilyPage.MEMBERS)) } },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = ready,
                    background = "bg_button_cancel_actual_style",
                )
            }
        }
    }
}

/**
 * Cars list and detail panel, laid out like the members pane but keyed by car id; selecting a row
 * sends FamilyAction.Car with that id.
 */
@Composable
fun ColumnScope.Family106CarsPane(
    state: FamilyMenuState,
    onAction: (FamilyAction) -> Unit,
) {
    val ready = state.pending == null
    val detailScroll = rememberScrollState()
    // Scroll the detail pane back to the top when the selection or page changes.
    LaunchedEffect(state.car?.id, state.page) {
        detailScroll.scrollTo(0)
    }
    Row(
        modifier = Modifier.fillMaxWidth().weight(1f).testTag("family-cars-pane"),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        LazyColumn(
            modifier = Modifier.weight(0.90f).fillMaxHeight().testTag("family-cars-list"),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            item { GameSectionHeader("Автопарк") }
            // Keyed by id, so ids in state.cars must be unique; selection is matched by id as
            // well.
            items(state.cars, key = { it.id }) { car ->
                GameListRow(
                    modifier = Modifier.height(56.dp),
                    title = car.name,
                    selected = state.car?.id == car.id,
                    enabled = ready,
                    onClick = { onAction(FamilyAction.Car(car.id)) },
                ) {
                    // Status 1 reads as loaded, any other non-null value as parked (0 or 4 both
                    // give "На парковке"), and null as unknown.
                    val status = car.status?.let {
                        if (it == 1) "Загружен" else "На парковке"
                    } ?: "Состояние неизвестно"
                    Text(
                        "${car.id} • $status",
                        color = Color.LightGray,
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // Same rule as the members list: the empty message shows only once the CARS page has
            // loaded.
            if (state.cars.isEmpty() && FamilyPage.CARS in state.loaded) item {
                Text("Автомобили отсутствуют", color = Color.LightGray, fontSize = 12.sp)
            }
        }
        // The panel is composed even before a car is selected, so the placeholder below fills it.
        Visual03Panel("bg_rectangle_black65_cr4", Modifier.weight(1.25f).fillMaxHeight()) {
            Column(
                modifier = Modifier.fillMaxSize()
                    .testTag("family-car-detail")
                    .verticalScroll(detailScroll)
                    .padding(10.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // A car is shown only while the page is CAR; otherwise the placeholder is used
                // even if state.car is set.
                val car = state.car.takeIf { state.page == FamilyPage.CAR }
                if (car == null) {
                    Text(
                        text = if (ready) "Выберите автомобиль" else "Получаем данные сервера…",
                        color = Color.LightGray,
                        fontSize = 13.sp,
                    )
                    return@Column
                }
                Text(car.name, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                // The preview image is shown only when the car has a model value.
                car.model?.let {
                    GameItemImage(
                        "Модель семейного автомобиля",
                        Modifier.fillMaxWidth().height(140.dp),
                        preview = GamePreview(0, it),
                    )
                }
                // Combines name and id, e.g. a car named "Sultan" with id 7 shows "Sultan [7]".
                Family106Field("Автомобиль", "${car.name} [${car.id}]")
                Family106Field("Модель", car.model?.toString() ?: "—")
                Family106Field("Необходимый ранг", car.rank?.toString() ?: "—")
                Family106Field(
                    "Состояние",
                    car.status?.let { if (it == 1) "Загружен" else "На парковке" } ?: "—",
                )
                // Three fixed operation codes, each paired with its label; each becomes a
                // CarOperation for this car and a test tag such as "family-car-operation-4".
                listOf(
                    0 to "Показать на GPS",
                    1 to "Загрузить автомобиль",
                    4 to "Вернуть на парковку",
                ).forEach { (operation, title) ->
                    val action = FamilyAction.CarOperation(car.id, operation)
                    Visual03Button(
                        label = title,
                        onClick = remember(onAction, action) { { onAction(action) } },
                        modifier = Modifier.fillMaxWidth().testTag("family-car-operation-$operation"),
                        enabled = ready && runCatching {
                            ClientFamilyProtocol.prepare(state, action)
                        }.isSuccess,
                    )
                }
                // Returns to the CARS page; blocked while a request is pending.
                Visual03Button(
                    label = "К автопарку",
                    onClick = remember(onAction) { { onAction(FamilyAction.Navigate(FamilyPage.CARS)) } },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = ready,
                    background = "bg_button_cancel_actual_style",
                )
            }
        }
    }
}

/**
 * Label/value row used by both detail panels and the home overview.
 */
@Composable
fun Family106Field(label: String, value: String) {
    // Equal weights split the row in half, and top alignment keeps a wrapped long value lined up
    // with its label; the minimum height gives short rows an even 30dp.
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 30.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(label, modifier = Modifier.weight(1f), color = Color(0xFFBFC6D6), fontSize = 11.sp)
        Text(value, modifier = Modifier.weight(1f), color = Color.White, fontSize = 12.sp)
    }
}

/**
 * Home screen: a header layout, one field per overview entry, storage buttons and the leave
 * button, all in one lazy list.
 */
@Composable
fun ColumnScope.Family106HomeContent(
    state: FamilyMenuState,
    onAction: (FamilyAction) -> Unit,
) {
    val ready = state.pending == null
        // The constraints give the available height, which sets the model height handed to the
        // header layout.
        BoxWithConstraints(Modifier.fillMaxWidth().weight(1f)) {
            // Clamps the height to 180..280dp: 400dp gives 280dp, 150dp gives 180dp, and 220dp
            // stays 220dp.
            val listModelHeight = maxHeight.coerceAtMost(280.dp).coerceAtLeast(180.dp)
            LazyColumn(
                modifier = Modifier.fillMaxSize().testTag("family-list"),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                item { Family106HomeLayout(state, onAction, false, listModelHeight) }
                // Map keys are unique, so using them as item keys is valid; both key and value are
                // shown through toString.
                items(
                    state.overview.entries.toList(),
                    key = { it.key },
                ) { entry ->
                    Family106Field(entry.key.toString(), entry.value.toString())
                }
                item {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Storage(false) opens the warehouse and Storage(true) opens the safe.
                        Visual03Button(
                            label = "Склад",
                            onClick = remember(onAction) { { onAction(FamilyAction.Storage(false)) } },
                            modifier = Modifier.weight(1f).testTag("family-open-warehouse"),
                            enabled = ready,
                        )
                        Visual03Button(
                            label = "Сейф",
                            onClick = remember(onAction) { { onAction(FamilyAction.Storage(true)) } },
                            modifier = Modifier.weight(1f).testTag("family-open-safe"),
                            enabled = ready,
                        )
                        // The log button exists only for leaders, so the row splits into three
                        // equal buttons for a leader and two otherwise.
                        if (state.leader) Visual03Button(
                            label = "Журнал",
                            onClick = remember(onAction) { { onAction(FamilyAction.Logs) } },
                            modifier = Modifier.weight(1f).testTag("family-open-logs"),
                            enabled = ready,
                        )
                    }
                }
                // Only non-leaders with canLeave see this button; it also stays disabled while
                // financialUnknown is set, not just while a request is pending.
                if (!state.leader && state.canLeave) item {
                    Visual03Button(
                        label = "Покинуть семью",
                        onClick = remember(onAction) { { onAction(FamilyAction.Leave) } },
                        modifier = Modifier.fillMaxWidth().testTag("family-leave"),
                        enabled = ready && !state.financialUnknown,
                    )
                }
            }
        }
}

/** Title line above a family list. */
@Composable
private fun GameSectionHeader(title: String) {
    Text(title, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
}

/** One selectable list row: the title and a detail line below it. */
@Composable
private fun GameListRow(
    modifier: Modifier,
    title: String,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // clickable(enabled = enabled) ignores taps when disabled, and Role.Button exposes the row to
    // accessibility as a button; the panel draws the selected look.
    Visual03Panel("bg_rectangle_black65_cr4", modifier.fillMaxWidth().clickable(enabled = enabled, role = Role.Button, onClick = onClick), selected = selected) {
        Column(Modifier.align(Alignment.CenterStart).padding(horizontal = 10.dp)) {
            // The selected row's title turns DonateGold; long titles stay on one line with an
            // ellipsis.
            Text(title, color = if (selected) DonateGold else Color.White, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            content()
        }
    }
}
