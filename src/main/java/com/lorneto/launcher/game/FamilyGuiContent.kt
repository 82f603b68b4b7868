/*
 * Renders the body of the family menu for one FamilyMenuState and sends every user intent out
 * through onAction for server requests and navigation, or through onEdit for text editors; nothing
 * here changes state. FamilyGuiContent picks one body from the page and the LocalGui106 flag, then
 * returns early so only that body draws. When no dedicated pane claims the page, it draws a page
 * tab row above a lazy list that familyPageContent fills. A non-null state.pending disables every
 * control until the server replies. The loaded set and pending together decide whether an "empty
 * list" or a "loading" note is shown. The member and car detail screens show their fields as
 * label/value rows, with "—" for any missing value.
 */
package com.lorneto.launcher.game

import com.lorneto.launcher.core.game.FamilyRating
import com.lorneto.launcher.core.game.FamilyNotice
import com.lorneto.launcher.core.game.FamilyCar
import com.lorneto.launcher.core.game.FamilyMember
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorneto.launcher.core.game.ClientFamilyProtocol
import com.lorneto.launcher.core.game.Donor106ClientCatalog
import com.lorneto.launcher.core.game.FamilyAction
import com.lorneto.launcher.core.game.FamilyCarInfo
import com.lorneto.launcher.core.game.FamilyEdit
import com.lorneto.launcher.core.game.FamilyMemberInfo
import com.lorneto.launcher.core.game.FamilyMemberOperation
import com.lorneto.launcher.core.game.FamilyMenuState
import com.lorneto.launcher.core.game.FamilyPage
import com.lorneto.launcher.core.game.GamePreview
import com.lorneto.launcher.core.game.InventoryDefinition

/**
 * Chooses the menu body for the current page. The branch order matters: with LocalGui106 false, a
 * MEMBERS or CARS page skips the 106 panes and ends in the lazy list, but SHOP, TOKENS, COLORS,
 * QUESTS and TOP_REWARDS go to their own content whatever the flag is.
 */
@Composable
fun ColumnScope.FamilyGuiContent(
    state: FamilyMenuState,
    onAction: (FamilyAction) -> Unit,
    onEdit: (FamilyEdit) -> Unit,
    catalog: Map<Int, InventoryDefinition> = emptyMap(),
    visualCatalog: Donor106ClientCatalog = Donor106ClientCatalog()
) {
    val light = Color(0xFFDFE4EC)
    // While a request is awaiting its reply, every button built from this flag is disabled, so a
    // second action cannot be sent before the first one is answered.
    val enabled = state.pending == null
    // In the 106 layout the home page replaces the whole body, including the tab row, so it
    // returns before anything else is emitted.
    if (state.page == FamilyPage.HOME && LocalGui106.current) {
        Family106HomeContent(state, onAction)
        return
    }
    // The tabs are keyed by page name, which is unique for each enum entry, so the lazy row can
    // keep the identity of each tab across recompositions.
    LazyRow(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items(ClientFamilyProtocol.pages, key = { it.name }) { page ->
            FamilyPageItem(page, state, onAction, enabled)
        }
    }
    if (LocalGui106.current && state.page in setOf(FamilyPage.MEMBERS, FamilyPage.MEMBER)) {
        Family106MembersPane(state, onAction)
        return
    }
    if (LocalGui106.current && state.page in setOf(FamilyPage.CARS, FamilyPage.CAR)) {
        Family106CarsPane(state, onAction)
        return
    }
    if (LocalGui106.current && state.page in setOf(
            FamilyPage.RATING,
            FamilyPage.NOTICES,
            FamilyPage.UPGRADES,
            FamilyPage.RANKS
        )
    ) {
        Family106ManagementContent(state, onAction, onEdit)
        return
    }
    // This check has no LocalGui106 condition, so the commerce pages always use
    // FamilyCommerceContent and never reach the list.
    if (state.page in setOf(FamilyPage.SHOP, FamilyPage.TOKENS, FamilyPage.COLORS)) {
        FamilyCommerceContent(state, catalog, onAction, onEdit)
        return
    }
    if (state.page in setOf(FamilyPage.QUESTS, FamilyPage.TOP_REWARDS)) {
        Family106CatalogContent(state, visualCatalog, onAction)
        return
    }
    // weight(1f) lets the list take the leftover height of the column, which keeps the pending
    // note below it on screen.
    LazyColumn(
        modifier = Modifier
            .weight(1f)
            .fillMaxWidth()
            .testTag("family-list"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        contentPadding = PaddingValues(bottom = 8.dp)
    ) {
        familyPageContent(state, onAction, enabled, light, onEdit)
    }
    if (state.pending != null) {
        Text("Ожидаем ответ сервера…", color = light, fontSize = 12.sp)
    }
}

/**
 * Adds the items for state.page to the list and then one status item. Pages that FamilyGuiContent
 * draws elsewhere add no page items here.
 */
private fun LazyListScope.familyPageContent(
    state: FamilyMenuState,
    onAction: (FamilyAction) -> Unit,
    enabled: Boolean,
    light: Color,
    onEdit: (FamilyEdit) -> Unit
) {
    when (state.page) {
        FamilyPage.HOME -> {
            item { Family106HomeLayout(state, onAction, false) }
            // The overview rows are keyed by map key, and map keys are unique, so no key is ever
            // duplicated.
            items(state.overview.entries.toList(), key = { it.key }) { (key, value) ->
                FamilyOverviewItem(key, value)
            }
            item {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The warehouse button sends Storage(false) and the safe button sends
                    // Storage(true). The logs button beside them is added only for leaders.
                    OutlinedButton(
                        { onAction(FamilyAction.Storage(false)) }, enabled = enabled,
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 48.dp)
                            .testTag("family-open-warehouse")
                    ) { Text("warehouse") }
                    OutlinedButton(
                        { onAction(FamilyAction.Storage(true)) }, enabled = enabled,
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 48.dp)
                            .testTag("family-open-safe")
                    ) { Text("safe") }
                    if (state.leader) {
                        OutlinedButton(
                            { onAction(FamilyAction.Logs) }, enabled = enabled,
                            modifier = Modifier
                                .weight(1f)
                                .heightIn(min = 48.dp)
                                .testTag("family-open-logs")
                        ) { Text("logs") }
                    }
                }
            }
            // The leave button appears only for a member who is not the leader and whose canLeave
            // is set. It also stays disabled while financialUnknown is true, even when no request
            // is pending.
            if (!state.leader && state.canLeave) {
                item {
                    OutlinedButton(
                        { onAction(FamilyAction.Leave) },
                        enabled = enabled && !state.financialUnknown,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .testTag("family-leave")
                    ) { Text("Покинуть семью") }
                }
            }
        }

        // Members are keyed by name, so names must be unique within the list, because LazyColumn
        // rejects duplicate keys.
        FamilyPage.MEMBERS -> items(state.members, key = { it.name }) { member ->
            FamilyMemberItem(member, onAction, enabled, light)
        }

        FamilyPage.CARS -> items(state.cars, key = { it.id }) { car ->
            FamilyCarItem(car, onAction, enabled, light)
        }

        // When state.member is null, no detail item is added. The empty-list check below does not
        // cover MEMBER or CAR, so such a page shows only the status item, if any.
        FamilyPage.MEMBER -> state.member?.let { member ->
            item { FamilyMemberDetail(member, state, onAction, enabled) }
        }

        FamilyPage.CAR -> state.car?.let { car ->
            item { FamilyCarDetail(car, onAction, enabled) }
        }

        FamilyPage.RANKS -> {
            // Ranks are keyed by their position in the list.
            items(state.ranks.withIndex().toList(), key = { it.index }) { (index, rank) ->
                FamilyRankItem(index, rank, state, onEdit, enabled)
            }
            // Permission rows appear only when permissionProtocol is set. Their string keys such
            // as "access-0" cannot clash with the integer rank keys in the same list.
            if (state.permissionProtocol) {
                items(state.permissions.withIndex().toList(), key = { "access-${it.index}" }) { (index, value) ->
                    FamilyAccessItem(index, value, state, onAction, enabled, light)
                }
            }
        }

        FamilyPage.NOTICES -> {
            items(state.notices, key = { it.id }) { notice ->
                FamilyNoticeItem(notice, light, state, onAction, enabled)
            }
            // Only leaders get the "new notice" button. It calls onEdit with FamilyEdit(null)
            // instead of sending a server action.
            if (state.leader) {
                item {
                    Button(
                        { onEdit(FamilyEdit(null)) },
                        enabled = enabled,
                        modifier = Modifier
                            .heightIn(min = 48.dp)
                            .testTag("family-notice-write")
                    ) { Text("Новое") }
                }
            }
        }

        FamilyPage.RATING -> {
            item {
                // This button navigates to TOP_REWARDS, which FamilyGuiContent then routes to
                // Family106CatalogContent instead of this list.
                Visual03Button(
                    label = "Награды рейтинга",
                    onClick = { onAction(FamilyAction.Navigate(FamilyPage.TOP_REWARDS)) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("family-rating-rewards"),
                    enabled = enabled
                )
            }
            items(state.rating.withIndex().toList(), key = { it.index }) { (index, entry) ->
                FamilyRatingItem(index, entry)
            }
        }

        FamilyPage.UPGRADES -> {
            // If warehouseMoney is null the value shows "—"; for example, 1500 is shown as "1500
            // ₽".
            item {
                FamilyRow(
                    "Деньги семьи",
                    state.warehouseMoney?.let { "$it ₽" } ?: "—"
                )
            }
            items(state.upgradeLevels.withIndex().toList(), key = { it.index }) { (index, level) ->
                FamilyUpgradeItem(index, level, state, enabled, onAction)
            }
            item { Text("Стоимость улучшения определяет сервер.", color = light, fontSize = 11.sp) }
        }

        // These pages are drawn outside this list. Listing them keeps the when over FamilyPage
        // exhaustive.
        FamilyPage.SHOP,
        FamilyPage.TOKENS,
        FamilyPage.COLORS,
        FamilyPage.QUESTS,
        FamilyPage.TOP_REWARDS -> Unit
    }

    // The "empty list" note is shown only on a loaded MEMBERS, CARS, NOTICES or RATING page whose
    // list is empty. A page that is not loaded shows "loading" only while a request is pending. If
    // the page is neither loaded nor pending, no note is shown.
    if (state.page in state.loaded) {
        val empty = when (state.page) {
            FamilyPage.MEMBERS -> state.members.isEmpty()
            FamilyPage.CARS -> state.cars.isEmpty()
            FamilyPage.NOTICES -> state.notices.isEmpty()
            FamilyPage.RATING -> state.rating.isEmpty()
            else -> false
        }
        if (empty) {
            item { Text("Сервер прислал пустой список", color = light, fontSize = 13.sp) }
        }
    } else if (state.pending != null) {
        item { Text("Получаем данные сервера…", color = light, fontSize = 13.sp) }
    }
}

/**
 * Shows one member's fields, then operation buttons when the member is not the current player,
 * then a button back to the member list.
 */
@Composable
private fun FamilyMemberDetail(
    member: FamilyMemberInfo,
    state: FamilyMenuState,
    onAction: (FamilyAction) -> Unit,
    enabled: Boolean
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The model preview is drawn only when the member's skin is known.
        member.skin?.let {
            GameItemImage(
                description = "Модель участника семьи",
                modifier = Modifier
                    .fillMaxWidth()
                    .height(120.dp),
                preview = GamePreview(2, it)
            )
        }
        FamilyRow("Никнейм", member.name)
        FamilyRow("Уровень", member.level?.toString() ?: "—")
        // A blank rank string is shown as "—", the same as a null rank.
        FamilyRow("Ранг", member.rank?.takeIf(String::isNotBlank) ?: "—")
        FamilyRow("Предупреждения", member.warnings?.toString() ?: "—")
        FamilyRow("Телефон", member.phone?.toString() ?: "—")
        FamilyRow("Скин", member.skin?.toString() ?: "—")
        // No operations are offered on the player's own entry, found by comparing the member name
        // with state.nickname.
        if (member.name != state.nickname) {
            // Operation buttons appear only if the protocol permits at least one operation.
            val allowedOperations = (1..3).any { ClientFamilyProtocol.allowed(state, it) }
            if (allowedOperations) {
                // Each operation button does a dry run of ClientFamilyProtocol.prepare on every
                // recomposition. Any exception it throws is caught by runCatching and turns into a
                // disabled button instead of a crash.
                FamilyMemberOperation.entries.forEach { operation ->
                    val action = FamilyAction.MemberOperation(member.name, operation)
                    OutlinedButton(
                        { onAction(action) },
                        enabled = enabled && runCatching {
                            ClientFamilyProtocol.prepare(state, action)
                        }.isSuccess,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .testTag("family-member-operation-${operation.name}"),
                        shape = RoundedCornerShape(6.dp)
                    ) { Text(operation.title) }
                }
            }
        }
        // The back button navigates to the MEMBERS page and is disabled while a request is
        // pending.
        TextButton(
            { onAction(FamilyAction.Navigate(FamilyPage.MEMBERS)) },
            enabled = enabled,
            modifier = Modifier.heightIn(min = 48.dp)
        ) { Text("Назад к списку") }
    }
}

/**
 * Shows one family car's fields, three operation buttons and a button back to the car list.
 */
@Composable
private fun FamilyCarDetail(
    car: FamilyCarInfo,
    onAction: (FamilyAction) -> Unit,
    enabled: Boolean
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        car.model?.let {
            GameItemImage(
                description = "Модель семейного автомобиля",
                modifier = Modifier
                    .fillMaxWidth()
                    .height(120.dp),
                preview = GamePreview(0, it)
            )
        }
        FamilyRow("Автомобиль", "${car.name} [${car.id}]")
        FamilyRow("Модель", car.model?.toString() ?: "—")
        FamilyRow("Необходимый ранг", car.rank?.toString() ?: "—")
        // Status 0 and any unknown status are shown as "На парковке", status 1 as "Загружен", and
        // null as "—". For example, a status of 3 is shown as parked.
        FamilyRow(
            "Состояние",
            when (car.status) {
                0 -> "На парковке"
                1 -> "Загружен"
                null -> "—"
                else -> "На парковке"
            }
        )
        // All three buttons are always shown, whatever the car's status. Each sends CarOperation
        // with the car id and its code unchanged, and the test tag uses the same code.
        listOf(
            0 to "Показать на GPS",
            1 to "Загрузить автомобиль",
            4 to "Вернуть на парковку"
        ).forEach { (operation, title) ->
            OutlinedButton(
                { onAction(FamilyAction.CarOperation(car.id, operation)) },
                enabled = enabled,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .testTag("family-car-operation-$operation")
            ) { Text(title) }
        }
        TextButton(
            { onAction(FamilyAction.Navigate(FamilyPage.CARS)) },
            enabled = enabled,
            modifier = Modifier.heightIn(min = 48.dp)
        ) { Text("Назад к списку") }
    }
}

/**
 * Draws one label/value line with a minimum touch height of 48 dp: a grey label on the left and a
 * white value on the right.
 */
@Composable
private fun FamilyRow(title: String, value: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The label and the value each take weight 1f, so they split the width evenly and a long
        // value wraps inside its half instead of squeezing the label.
        Text(
            title,
            color = Color(0xFFB7C0CD),
            fontSize = 13.sp,
            modifier = Modifier.weight(1f)
        )
        Text(
            value,
            color = Color.White,
            fontSize = 14.sp,
            modifier = Modifier.weight(1f)
        )
    }
}

/** One page tab; the current page is drawn filled. */
@Composable
private fun FamilyPageItem(page: FamilyPage, state: FamilyMenuState, onAction: (FamilyAction) -> Unit, enabled: Boolean) {
    val modifier = Modifier.heightIn(min = 48.dp).testTag("family-tab-${page.name}")
    if (state.page == page) Button({ onAction(FamilyAction.Navigate(page)) }, modifier, enabled) { Text(page.title) }
    else OutlinedButton({ onAction(FamilyAction.Navigate(page)) }, modifier, enabled) { Text(page.title) }
}

@Composable
private fun FamilyOverviewItem(key: String, value: String) {
    FamilyRow(key, value)
}

/** A member row; a tap opens the member's card. */
@Composable
private fun FamilyMemberItem(member: FamilyMember, onAction: (FamilyAction) -> Unit, enabled: Boolean, light: Color) {
    TextButton({ onAction(FamilyAction.Member(member.name)) }, Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("family-member-${member.name}"), enabled) {
        Text(member.name, Modifier.weight(1f), Color.White, fontSize = 14.sp)
        Text("Ранг: ${member.rank}", color = light, fontSize = 12.sp)
    }
}

/** A car row; a tap opens the car's card. */
@Composable
private fun FamilyCarItem(car: FamilyCar, onAction: (FamilyAction) -> Unit, enabled: Boolean, light: Color) {
    TextButton({ onAction(FamilyAction.Car(car.id)) }, Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("family-car-${car.id}"), enabled) {
        Text("${car.name} [${car.id}]", Modifier.weight(1f), Color.White, fontSize = 14.sp)
        Text(car.rank?.let { "Ранг: $it" } ?: "—", color = light, fontSize = 12.sp)
    }
}

/** A rank name; leaders rename it through the editor (ranks are 1-based). */
@Composable
private fun FamilyRankItem(index: Int, rank: String, state: FamilyMenuState, onEdit: (FamilyEdit) -> Unit, enabled: Boolean) {
    Row(Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("family-rank-${index + 1}"), verticalAlignment = Alignment.CenterVertically) {
        Text("${index + 1}. $rank", Modifier.weight(1f), Color.White, fontSize = 14.sp)
        if (state.leader) TextButton({ onEdit(FamilyEdit(index + 1, rank)) }, enabled = enabled) { Text("Изменить") }
    }
}

/** One permission column and the lowest rank allowed; a leader's tap offers the next rank, 1..5 in turn. */
@Composable
private fun FamilyAccessItem(index: Int, value: Int, state: FamilyMenuState, onAction: (FamilyAction) -> Unit, enabled: Boolean, light: Color) {
    Row(Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("family-permission-$index"), verticalAlignment = Alignment.CenterVertically) {
        Text(ClientFamilyProtocol.permissionNames[index], Modifier.weight(1f), Color.White, fontSize = 13.sp)
        if (state.leader) TextButton({ onAction(FamilyAction.Permission(index, value % 5 + 1)) }, enabled = enabled) { Text("с ранга $value") }
        else Text("с ранга $value", color = light, fontSize = 12.sp)
    }
}

/** A notice with its author; the leader may delete it. */
@Composable
private fun FamilyNoticeItem(notice: FamilyNotice, light: Color, state: FamilyMenuState, onAction: (FamilyAction) -> Unit, enabled: Boolean) {
    Column(Modifier.fillMaxWidth().testTag("family-notice-${notice.id}")) {
        Text(notice.author, color = light, fontSize = 12.sp)
        Text(notice.text, color = Color.White, fontSize = 14.sp)
        if (state.leader) TextButton({ onAction(FamilyAction.DeleteNotice(notice.id)) }, Modifier.heightIn(min = 48.dp), enabled) { Text("Удалить") }
    }
}

@Composable
private fun FamilyRatingItem(index: Int, entry: FamilyRating) {
    FamilyRow("${index + 1}. ${entry.name}", entry.points.toString())
}

/** One upgrade category (id = index) at its level; leaders raise it up to level 7. */
@Composable
private fun FamilyUpgradeItem(index: Int, level: Int, state: FamilyMenuState, enabled: Boolean, onAction: (FamilyAction) -> Unit) {
    Row(Modifier.fillMaxWidth().heightIn(min = 48.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("Улучшение ${index + 1}: уровень $level / 7", Modifier.weight(1f), Color.White, fontSize = 14.sp)
        if (state.leader) OutlinedButton({ onAction(FamilyAction.Upgrade(index)) }, Modifier.testTag("family-upgrade-$index"), enabled && level < 7) { Text("Улучшить") }
    }
}
