/*
 * Renders the case-opening screen as a pure function of the cases state, with a case list on the
 * left and a scrolling content column on the right. Taps go out through onAction, or through
 * onConfirm for opening, bonuses, spraying and dust. With no results the right side shows the
 * selected case, its open buttons, bonuses and the grid of possible awards. Once results exist it
 * shows a staged reveal grid instead. A reveal key built from selection, opened count and results
 * ties together the reveal animation, its skip flag and the reset of the right list to the top.
 */
package com.lorneto.launcher.game

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeContentPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorneto.launcher.R
import com.lorneto.launcher.core.game.CasesAction
import com.lorneto.launcher.core.game.CasesState
import com.lorneto.launcher.core.game.ClientCasesProtocol
import com.lorneto.launcher.core.game.CaseEntry
import com.lorneto.launcher.core.game.Donor106ClientCatalog
import com.lorneto.launcher.core.game.caseAward
import com.lorneto.launcher.core.game.InventoryDefinition
import com.lorneto.launcher.core.game.RewardEntry
import com.lorneto.launcher.core.game.RewardSource

@Composable
fun Cases106Window(
    s: CasesState,
    ready: Boolean,
    cooldown: Boolean,
    onAction: (CasesAction) -> Unit,
    onConfirm: (CasesAction) -> Unit,
    onClose: () -> Unit,
    visualCatalog: Donor106ClientCatalog = Donor106ClientCatalog(),
    inventory: Map<Int, InventoryDefinition> = emptyMap(),
) {
    // The density supplies the user's font scale, which picks narrower columns and smaller images
    // when text is enlarged.
    val density = LocalDensity.current
    // Example: a font scale of 1.3 makes this true, so on a narrow screen the case list is 136dp
    // wide instead of 104dp and the award grid drops to 2 columns.
    val largeText = density.fontScale > 1.15f
    val caseListState = rememberLazyListState()
    // Right-hand content list; it is scrolled back to the top whenever a new reveal key is first
    // seen.
    val right = rememberLazyListState()
    // Any change in selected case, opened count or results makes a new key and so a fresh reveal.
    // Example: selected 3, opened 12, results [5, 7] gives "3:12:5, 7", because joinToString uses
    // ", " by default.
    val revealKey = "${s.selected}:${s.opened}:${s.results.joinToString()}"
    // Saved across recreation per reveal key, so a finished or skipped reveal is not replayed
    // after rotation. It starts true when there are no results, so nothing is left waiting to
    // animate.
    var revealSkipped by rememberSaveable(revealKey) { mutableStateOf(s.results.isEmpty()) }
    // Starting at 1 when already skipped lets a restored screen show fully revealed cards on the
    // first frame instead of flashing them from zero.
    val revealAnimation = remember(revealKey) { Animatable(if (revealSkipped) 1f else 0f) }
    // Keyed on revealSkipped as well. Tapping the skip button cancels a running animateTo, and the
    // restarted effect takes the snap branch.
    LaunchedEffect(revealKey, revealSkipped) {
        if (s.results.isNotEmpty()) {
            if (!revealSkipped) {
                // The 800ms animation drives every result card's progress through
                // revealAnimation.value. Once it completes, the skip flag is set, which enables
                // the keep and spray buttons.
                revealAnimation.animateTo(1f, tween(800))
                revealSkipped = true
            } else {
                // Reached after a skip tap or a restored state; it jumps straight to the end so
                // all cards show at full size and opacity.
                revealAnimation.snapTo(1f)
            }
        }
    }
    // Used as an effect key so that adding, removing or reordering cases re-runs the scroll check
    // below, not only a change of selection.
    val caseIds = s.cases.map(CaseEntry::id)
    // Scroll the selected case into view when it lies outside the visible viewport.
    LaunchedEffect(s.selected, caseIds) {
        // Gives -1 when the selected id is not in the list, and the guard below then skips
        // scrolling.
        val selectedIndex = s.cases.indexOfFirst { it.id == s.selected }
        // visibleItemsInfo only holds items laid out in the viewport. A null here means the
        // selected case is fully off screen.
        val selectedVisible = caseListState.layoutInfo.visibleItemsInfo.firstOrNull { it.index == selectedIndex }
        // Scrolls when the item is missing from view or clipped at either edge. The offset plus
        // size is compared with the viewport end to catch a partly hidden bottom item.
        if (selectedIndex >= 0 && (
                selectedVisible == null ||
                    selectedVisible.offset < caseListState.layoutInfo.viewportStartOffset ||
                    selectedVisible.offset + selectedVisible.size > caseListState.layoutInfo.viewportEndOffset
                )
        ) {
            // scrollToItem jumps without animation and places the item at the top of the viewport.
            caseListState.scrollToItem(selectedIndex)
        }
    }
    // Holds the reveal key for which the right list was last reset. It is not keyed, so it
    // survives recreation and stops a rotation with the same results from jumping the user back to
    // the top.
    var resetForReceipt by rememberSaveable { mutableStateOf<String?>(null) }
    LaunchedEffect(revealKey) {
        // Only a key not seen before resets the scroll, so new results always start at the top,
        // where the reveal and header are.
        if (resetForReceipt != revealKey) {
            right.scrollToItem(0)
            resetForReceipt = revealKey
        }
    }

    // BoxWithConstraints exposes maxWidth, which decides the wide layout below.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(Standalone106Colors.Background)
            .safeContentPadding()
            .padding(10.dp),
    ) {
        // Decorative background texture at 5% opacity with no content description, cropped to fill
        // the whole window.
        Image(
            painterResource(R.drawable.client_bg_open_case_texture),
            null,
            Modifier
                .matchParentSize()
                .alpha(0.05f),
            contentScale = ContentScale.Crop,
        )
        // At 900dp or more the layout widens the case list to 160dp, uses 4 award columns and 5
        // result columns. Wide takes precedence over large text in every such choice.
        val wide = maxWidth >= 900.dp
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weight makes the title take the leftover width, pushing the balance, dust
                // and close button to the right edge.
                Text(
                    "КЕЙСЫ",
                    Modifier.weight(1f),
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    "${s.bc} BC",
                    color = Color.White,
                    fontSize = 13.sp,
                )
                Text(
                    "${s.dust} пыли",
                    color = Color.LightGray,
                    fontSize = 11.sp,
                )
                Visual03IconButton(
                    "ic_close_new",
                    "Закрыть кейсы",
                    onClose,
                    Modifier.testTag("donor-close"),
                )
            }
            // The weight lets this row take all height left under the header, so both lazy lists
            // get bounded heights to scroll within.
            Row(
                Modifier
                    .fillMaxWidth()
                    .weight(1f),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Width chosen in order: wide 160dp, else large text 136dp, else 104dp.
                LazyColumn(Modifier.width(if (wide) 160.dp else if (largeText) 136.dp else 104.dp).fillMaxHeight().testTag("cases-list"), state = caseListState, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Items are keyed by case id, so ids must be unique within the list, as
                    // LazyColumn rejects duplicate keys.
                    items(s.cases.size, key = { s.cases[it].id }) { index ->
                        val c = s.cases[index]
                        // Selecting another case is blocked until the window is ready and out of
                        // cooldown, even though the choice still renders.
                        Cases106Choice(c, c.id == s.selected, ready && !cooldown) {
                            onAction(CasesAction.Select(c.id))
                        }
                    }
                }
                LazyColumn(
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .testTag("cases-content"),
                    state = right,
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The content switches wholesale: the selection and awards view while there
                    // are no results, the results view otherwise.
                    if (s.results.isEmpty()) {
                        item {
                            Row(
                                Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Cases with no artwork entry show no image, and the title falls
                                // back to "Кейс #" plus the id.
                                caseArtwork[s.selected]?.image?.let {
                                    Image(
                                        painterResource(it),
                                        null,
                                        Modifier.size(if (largeText) 80.dp else 110.dp),
                                    )
                                }
                                Column(
                                    Modifier.weight(1f),
                                    verticalArrangement = Arrangement.spacedBy(6.dp),
                                ) {
                                    Text(
                                        caseArtwork[s.selected]?.title ?: "Кейс #${s.selected}",
                                        Modifier
                                            .fillMaxWidth()
                                            .testTag("cases-selected-title"),
                                        color = Color.White,
                                        fontSize = 16.sp,
                                        fontWeight = FontWeight.Bold,
                                    )
                                    Text(
                                        "Открыто: ${s.opened}",
                                        Modifier.fillMaxWidth(),
                                        color = Color.LightGray,
                                        fontSize = 11.sp,
                                    )
                                    // The owned line appears only when the selected id matches an
                                    // entry in the case list.
                                    s.cases.firstOrNull { it.id == s.selected }?.let {
                                        Text(
                                            "В наличии: ${it.owned}",
                                            Modifier.fillMaxWidth(),
                                            color = Color.White,
                                            fontSize = 11.sp,
                                        )
                                    }
                                }
                            }
                        }
                        item {
                            Row(
                                Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // Two open buttons. Count 1 is labelled ×1 and count 2 is labelled
                                // ×10, so the count is an option index and not the number opened.
                                for (count in 1..2) {
                                    val action = CasesAction.Open(s.selected, count)
                                    val price = ClientCasesProtocol.price(s, count)
                                    // A null price gives the unavailable label, a price of 0 gives
                                    // the own-case label, and any other value is shown in BC.
                                    val label = price?.let { if (it == 0) "СВОЙ КЕЙС" else "$it BC" } ?: "Цена недоступна"
                                    // Availability is checked by calling prepare and keeping only
                                    // whether it threw, so any rule prepare enforces also disables
                                    // the button here. The ready flag is not part of this
                                    // condition.
                                    val available = !cooldown && runCatching { ClientCasesProtocol.prepare(s, action) }.isSuccess
                                    Gui106Action(
                                        "ОТКРЫТЬ ×${if (count == 1) 1 else 10}\n$label",
                                        { onConfirm(action) },
                                        Modifier
                                            .weight(1f)
                                            .testTag("cases-open-$count"),
                                        enabled = available,
                                        color = if (count == 1) Standalone106Colors.Red else Standalone106Colors.GrayBlue,
                                    )
                                }
                            }
                        }
                        // This line appears only when pending equals 2. The generic waiting line
                        // near the end shows for any non-null pending.
                        if (s.pending == 2) {
                            item {
                                Text(
                                    "Открываю кейс...",
                                    Modifier
                                        .fillMaxWidth()
                                        .testTag("cases-opening"),
                                    color = Color.LightGray,
                                    fontSize = 11.sp,
                                )
                            }
                        }
                        // A warning line that appears only while the state reports safeProtocol as
                        // false.
                        if (!s.safeProtocol) item {
                            Text(
                                "Проверяю новую версию сервера",
                                Modifier
                                    .fillMaxWidth()
                                    .testTag("cases-partial"),
                                color = Color(0xFFFFB84D),
                                fontSize = 11.sp,
                            )
                        }
                        // The bonus section is skipped entirely when there are no bonuses. Its
                        // cards scroll horizontally at a fixed 116dp each.
                        if (s.bonuses.isNotEmpty()) {
                            item {
                                Text(
                                    "БОНУСЫ ЗА ОТКРЫТИЯ",
                                    Modifier.fillMaxWidth(),
                                    color = Color.White,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                                Row(
                                    Modifier
                                        .fillMaxWidth()
                                        .horizontalScroll(rememberScrollState()),
                                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                                    verticalAlignment = Alignment.Top,
                                ) {
                                    s.bonuses.forEach { bonus ->
                                        val label = when (bonus.status) {
                                            2 -> "Забрать"
                                            3 -> "Получен"
                                            else -> "Недоступен"
                                        }
                                        Gui106Action(
                                            "Бонус #${bonus.id}\n$label",
                                            { onConfirm(CasesAction.Bonus(bonus.id)) },
                                            Modifier
                                                .width(116.dp)
                                                .testTag("cases-bonus-${bonus.id}"),
                                            enabled = ready && bonus.status == 2,
                                            color = Standalone106Colors.GrayBlue,
                                        )
                                    }
                                }
                            }
                        }
                        if (s.awards.isNotEmpty()) {
                            item {
                                Text(
                                    "ВОЗМОЖНЫЕ НАГРАДЫ",
                                    Modifier.fillMaxWidth(),
                                    color = Color.White,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                            }
                            // Column count for possible awards: 4 when wide, else 2 for large
                            // text, else 3.
                            val columns = if (wide) 4 else if (largeText) 2 else 3
                            // Example: 7 awards in 3 columns gives rows of 3, 3 and 1.
                            val rows = s.awards.chunked(columns)
                            // Rows carry no key, so they are tracked by position.
                            items(rows) { row ->
                                Row(
                                    Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                                    verticalAlignment = Alignment.Top,
                                ) {
                                    // Each row always lays out the full column count. Missing
                                    // cells become empty weighted boxes so the last row's cards
                                    // keep the same width as the rows above.
                                    repeat(columns) { columnIndex ->
                                        row.getOrNull(columnIndex)?.let {
                                            // Spray is passed only when positive. The visual comes
                                            // from the catalog entry for this case and award, and
                                            // a null visual falls back to the generic icon inside
                                            // the card.
                                            Cases106RewardCard(
                                                it.name,
                                                it.spray.takeIf { spray -> spray > 0 },
                                                Modifier.weight(1f),
                                                visualCatalog.caseAward(s.selected, it)?.reward(it),
                                                inventory,
                                                largeText,
                                            )
                                        } ?: Box(Modifier.weight(1f))
                                    }
                                }
                            }
                        }
                    } else {
                        item {
                            // The large server reveal is shown only for a single result;
                            // multi-result openings rely on the grid alone.
                            if (s.results.size == 1) {
                                Cases106ServerReveal(
                                    s,
                                    revealAnimation.value,
                                    visualCatalog,
                                    inventory,
                                )
                            }
                            Text(
                                "ВЫ ПОЛУЧИЛИ",
                                Modifier.fillMaxWidth(),
                                color = Color.White,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Bold,
                            )
                            // The skip button stays until the reveal animation ends or is skipped;
                            // both paths set revealSkipped.
                            if (!revealSkipped) {
                                Gui106Action(
                                    "Показать результат",
                                    { revealSkipped = true },
                                    Modifier
                                        .fillMaxWidth()
                                        .testTag("cases-reveal-skip"),
                                    enabled = true,
                                )
                            }
                        }
                        // Result grid columns: 5 when wide, else 2 for large text, else 3.
                        val columns = if (wide) 5 else if (largeText) 2 else 3
                        // withIndex keeps each result's original position, which drives the
                        // staggered reveal and the row keys.
                        val rows = s.results.withIndex().toList().chunked(columns)
                        // Each row is keyed by its first result's position, which is unique
                        // because rows do not overlap. Example: 7 results in 3 columns gives keys
                        // 0, 3 and 6.
                        items(rows.size, key = { rows[it].first().index }) { rowIndex ->
                            Row(
                                Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                rows[rowIndex].forEach { item ->
                                    val award = s.awards.firstOrNull { it.id == item.value }
                                    val visual = award?.let { visualCatalog.caseAward(s.selected, it)?.reward(it) }
                                    Cases106ServerResult(
                                        visual?.name ?: award?.name ?: "#${item.value}",
                                        award?.spray?.takeIf { it > 0 },
                                        item.index,
                                        Modifier.weight(1f),
                                        visual,
                                        inventory,
                                        revealAnimation.value,
                                    )
                                }
                                // Pads the last row with empty weighted boxes. Example: 7 results
                                // in 3 columns leaves one card and two boxes in the final row.
                                repeat(columns - rows[rowIndex].size) {
                                    Box(Modifier.weight(1f))
                                }
                            }
                        }
                        item {
                            // Sending Results(false) keeps the rewards; it waits for a ready
                            // window and a finished or skipped reveal.
                            Gui106Action(
                                "Сохранить в наградах",
                                { onAction(CasesAction.Results(false)) },
                                Modifier
                                    .fillMaxWidth()
                                    .testTag("cases-keep"),
                                enabled = ready && revealSkipped,
                            )
                        }
                        // Spraying is offered only when every result id has an award with a
                        // positive spray value. A single unknown or zero-spray result hides the
                        // button.
                        if (s.results.all { id -> s.awards.any { it.id == id && it.spray > 0 } }) {
                            item {
                                Gui106Action(
                                    "Распылить результаты",
                                    { onConfirm(CasesAction.Results(true)) },
                                    Modifier
                                        .fillMaxWidth()
                                        .testTag("cases-spray"),
                                    enabled = ready && revealSkipped,
                                    color = Standalone106Colors.GrayBlue,
                                )
                            }
                        }
                    }
                    item {
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // The store and refresh buttons sit at the bottom of both content
                            // branches.
                            Gui106Action("Магазин", { onAction(CasesAction.Donate) }, Modifier.weight(1f).testTag("cases-store"), enabled = ready, color = Standalone106Colors.GrayBlue)
                            // Refresh stays disabled while results are on screen, so they must be
                            // kept or sprayed first.
                            Gui106Action("Обновить", { onAction(CasesAction.Refresh) }, Modifier.weight(1f).testTag("cases-refresh"), enabled = ready && s.results.isEmpty(), color = Standalone106Colors.GrayBlue)
                        }
                    }
                    item {
                        Gui106Action("Black Pass", { onAction(CasesAction.Pass) }, Modifier.fillMaxWidth().testTag("cases-pass"), enabled = ready, color = Standalone106Colors.GrayBlue)
                    }
                    if (s.results.isEmpty()) {
                        item {
                            // Dust uses the same check as the open buttons: not in cooldown and
                            // prepare not throwing for the Dust action.
                            val canUseDust = !cooldown && runCatching { ClientCasesProtocol.prepare(s, CasesAction.Dust) }.isSuccess
                            Gui106Action("Использовать пыль", { onConfirm(CasesAction.Dust) }, Modifier.fillMaxWidth().testTag("cases-dust"), enabled = canUseDust, color = Standalone106Colors.GrayBlue)
                        }
                    }
                    // Any state message is shown as a single text row near the end of the list.
                    s.message?.let {
                        item {
                            Text(
                                it,
                                Modifier
                                    .fillMaxWidth()
                                    .testTag("donor-error"),
                                color = Color(0xFFFFC4A6),
                                fontSize = 12.sp,
                            )
                        }
                    }
                    // Shown for any non-null pending value, including the 2 that also shows the
                    // opening line above.
                    if (s.pending != null) {
                        item {
                            Text(
                                "Ожидается ответ сервера",
                                Modifier
                                    .fillMaxWidth()
                                    .testTag("donor-pending"),
                                color = Color.LightGray,
                                fontSize = 11.sp,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * One entry of the case list: artwork, title and owned count inside a frame that grows, turns red
 * and goes fully opaque when selected, and fires onClick only when enabled.
 */
@Composable
private fun Cases106Choice(
    c: CaseEntry,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // The selected card animates to full scale and others to 90% over 300ms, so a change of
    // selection eases in both directions.
    val scale by animateFloatAsState(if (selected) 1f else 0.9f, tween(300), label = "case-selection")
    Gui106ItemFrame(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
            }
            .alpha(if (selected) 1f else 0.7f)
            .testTag("cases-select-${c.id}")
            .semantics { this.selected = selected }
            .clickable(enabled = enabled, role = Role.Tab, onClick = onClick),
        if (selected) {
            Standalone106Colors.Red
        } else {
            Standalone106Colors.GrayBlue
        },
        selected,
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(7.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The artwork is 42dp when selected and 36dp otherwise, and is omitted for cases with
            // no artwork entry.
            caseArtwork[c.id]?.image?.let {
                Image(
                    painterResource(it),
                    null,
                    Modifier.size(if (selected) 42.dp else 36.dp),
                )
            }
            Text(
                caseArtwork[c.id]?.title ?: "Кейс #${c.id}",
                Modifier.fillMaxWidth(),
                color = Color.White,
                fontSize = 10.sp,
            )
            Text(
                "×${c.owned}",
                Modifier.fillMaxWidth(),
                color = Color.White,
                fontSize = 11.sp,
            )
        }
    }
}

/**
 * Card for a possible or won award. It shows catalog artwork with a count badge when a visual is
 * given and a generic icon otherwise, then the name and an optional spray value.
 */
@Composable
fun Cases106RewardCard(
    name: String,
    spray: Int?,
    modifier: Modifier,
    visual: RewardEntry? = null,
    inventory: Map<Int, InventoryDefinition> = emptyMap(),
    compact: Boolean = false,
) {
    // The 104dp minimum height keeps cards in one grid row aligned even when names differ in
    // length.
    Gui106ItemFrame(modifier.heightIn(min = 104.dp)) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp),
        ) {
            // Without a catalog visual only a small generic reward icon is drawn.
            if (visual == null) {
                Visual03Image("ic_reward", modifier = Modifier.size(24.dp))
            } else {
                Box(Modifier.fillMaxWidth().height(64.dp), contentAlignment = Alignment.TopStart) {
                    // The artwork is drawn with RewardSource.BP and tagged with the visual's id,
                    // so each verified artwork can be found by its id.
                    Reward106Artwork(visual, inventory, RewardSource.BP, Modifier.fillMaxSize().testTag("cases-verified-art-${visual.id}"))
                    // The count badge appears only for counts above 1, anchored to the
                    // bottom-right of the 64dp artwork box.
                    if (visual.count > 1) {
                        Text(
                            "×${visual.count}",
                            Modifier.align(Alignment.BottomEnd).background(Color(0xBF171719), RoundedCornerShape(3.dp)).padding(horizontal = 4.dp),
                            color = Color.White,
                            fontSize = 10.sp,
                        )
                    }
                }
            }
            Text(
                name,
                Modifier.fillMaxWidth(),
                color = Color.White,
                fontSize = 11.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = if (compact) 2 else Int.MAX_VALUE,
            )
            // A null spray or a spray of zero or less hides the dust line.
            if (spray != null && spray > 0) {
                Text(
                    "$spray пыли",
                    Modifier.fillMaxWidth(),
                    color = Color.LightGray,
                    fontSize = 10.sp,
                )
            }
        }
    }
}

/**
 * Wraps a reward card for a won result, animating it in by its position in the results and adding
 * a rarity border when a catalog visual exists.
 */
@Composable
private fun Cases106ServerResult(
    title: String,
    spray: Int?,
    index: Int,
    modifier: Modifier,
    visual: RewardEntry? = null,
    inventory: Map<Int, InventoryDefinition> = emptyMap(),
    revealProgress: Float = 1f,
) {
    // Later results start later, and every card reaches full progress by 2/3 of the reveal.
    // Example: reveal 0.5 at index 4 gives 0.75 − 0.1 = 0.65. At reveal 1 the value is 1 only for
    // index 20 or less.
    val showProgress = (revealProgress * 1.5f - index * 0.025f).coerceIn(0f, 1f)
    Cases106RewardCard(
        title,
        spray,
        modifier
            .graphicsLayer {
                // Scale grows from 80% to 100% as progress goes from 0 to 1.
                scaleX = 0.8f + showProgress * 0.2f
                scaleY = 0.8f + showProgress * 0.2f
                // Opacity follows progress directly, so a card at progress 0 is invisible but
                // still takes its space in the row.
                alpha = showProgress
                // Cards slide in from 30dp to the left and settle at 0 offset at full progress.
                translationX = (1f - showProgress) * -30.dp.toPx()
            }
            .then(
                visual?.let {
                    // The rarity-coloured border is added only when a visual is present; results
                    // without one get no border.
                    Modifier.border(1.dp, rewardRarityColor(it.rarity), RoundedCornerShape(6.dp))
                } ?: Modifier,
            ),
        visual,
        inventory,
    )
}
