/*
 * Draws a rewards screen from a RewardsState snapshot and turns taps into RewardsAction callbacks.
 * The screen never changes that state itself: it only calls onAction or onClose. RewardsGuiScreen
 * lays out a header, a column of seven filter buttons and a grid of RewardCard tiles. It keeps two
 * pieces of local UI state: the id whose details are open, and the action waiting for
 * confirmation. Tapping a card's artwork opens RewardDetails, while the card's take button or the
 * details' spray button stages an action in the confirmation dialog, and only confirming sends it.
 * While s.pending is non-null, the refresh, filter, next and take buttons are disabled and a
 * progress bar shows.
 */
package com.lorneto.launcher.game

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.lorneto.launcher.core.game.ClientRewardsProtocol
import com.lorneto.launcher.core.game.InventoryDefinition
import com.lorneto.launcher.core.game.RewardEntry
import com.lorneto.launcher.core.game.RewardSource
import com.lorneto.launcher.core.game.RewardsAction
import com.lorneto.launcher.core.game.RewardsState

/**
 * The caller owns s and rebuilds it. This function reads it and reports intent through onAction
 * (Filter, Next, Take, Spray). catalog is only passed through to the artwork.
 */
@Composable
fun RewardsGuiScreen(
    s: RewardsState,
    catalog: Map<Int, InventoryDefinition>,
    onAction: (RewardsAction) -> Unit,
    onClose: () -> Unit,
) {
    // Holds a staged Take or Spray until the user confirms or cancels, and null means no dialog.
    // The card's take button and the details' spray button are the only places that set it.
    var confirm by remember { mutableStateOf<RewardsAction?>(null) }
    // The id of the reward whose details are open. It is looked up in s.items on every
    // recomposition, so if a reload drops that id the dialog stops showing even though this value
    // stays set.
    var detail by remember { mutableStateOf<Int?>(null) }
    // Gates every control that sends an action, so a second request cannot start while one is
    // pending.
    val idle = s.pending == null
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(Color(0xD4151515))
            .safeContentPadding()
            .padding(10.dp),
    ) {
        // For example, a 600dp width counts as narrow: it gives an 18sp title, a 125dp filter
        // column, a 150dp minimum grid cell and 80dp card artwork.
        val narrow = maxWidth < 650.dp
        // Drawn first inside the box so the column below is painted on top of it.
        Visual03Image("bg_bp_rewards", null, Modifier.matchParentSize(), false)
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // ── Шапка ──────────────────────────────────────────────────────────────
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Only marketplace sources get the delivery heading, and every other source shows
                // the generic rewards title.
                Text(
                    if (s.source == RewardSource.MARKETPLACE) "ДОСТАВКА ПОКУПОК" else "НАГРАДЫ",
                    Modifier.weight(1f),
                    color = Color.White,
                    fontSize = if (narrow) 18.sp else 24.sp,
                    fontWeight = FontWeight.Bold,
                )
                // Refresh re-sends the current filter, so reloading means asking for the selected
                // filter again.
                Visual03IconButton(
                    "ic_refresh",
                    "Обновить награды",
                    { onAction(RewardsAction.Filter(s.selectedFilter)) },
                    Modifier.testTag("rewards-refresh"),
                    enabled = idle,
                )
                // Not gated by idle, so the screen can be closed while a request is still pending.
                Visual03IconButton(
                    "ic_close_new",
                    "Закрыть награды",
                    onClose,
                    Modifier.testTag("donor-close"),
                )
            }
            // ── Тело: слева категории, справа сетка ────────────────────────────────
            Row(
                Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Fixed width keeps the grid's share predictable: the grid takes whatever the
                // weight leaves.
                LazyColumn(
                    Modifier.width(if (narrow) 125.dp else 175.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // фильтры с номерами 1..7
                    items(
                        (1..7).toList(),
                        key = { it },
                    ) { f ->
                        val active = f == s.selectedFilter
                        // The selected filter is shown only through border and colours. Tapping it
                        // again still sends a Filter action, which acts like a refresh.
                        OutlinedButton(
                            { onAction(RewardsAction.Filter(f)) },
                            Modifier.fillMaxWidth().heightIn(min = 48.dp),
                            enabled = idle,
                            border =
                                BorderStroke(
                                    2.dp,
                                    if (active) Color(0xFFFFF1CC) else Color(0xFF6FA6C6),
                                ),
                            colors =
                                ButtonDefaults.outlinedButtonColors(
                                    contentColor = if (active) Color.White else Color(0xFFCFE8FF),
                                    containerColor = if (active) Color(0xFF061A2C) else Color.Transparent,
                                ),
                        ) {
                            // The label comes from the protocol's names, and a number with no name
                            // falls back to its digits.
                            Text(
                                rewardFilterLabel(f),
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // With LocalGui106 set, the grid always has three columns. Otherwise it fits
                    // as many cells of at least the minimum width as possible, so roughly 400dp at
                    // 185dp gives two.
                    val gridCells =
                        if (LocalGui106.current) {
                            GridCells.Fixed(3)
                        } else {
                            GridCells.Adaptive(minSize = if (narrow) 150.dp else 185.dp)
                        }
                    LazyVerticalGrid(
                        columns = gridCells,
                        modifier = Modifier.weight(1f).testTag("rewards-grid"),
                        verticalArrangement = Arrangement.spacedBy(7.dp),
                        horizontalArrangement = Arrangement.spacedBy(7.dp),
                    ) {
                        // Keying by id keeps each tile's state across reloads. Ids must be unique
                        // within s.items, because lazy layouts reject duplicate keys. onNameClick
                        // checks idle again, while onPlateClick is not gated, so details can open
                        // during a request.
                        items(s.items, key = { it.id }) { item ->
                            RewardCard(
                                item,
                                catalog,
                                s.source,
                                small = narrow,
                                idle,
                                onNameClick = { if (idle) confirm = RewardsAction.Take(it) },
                                onPlateClick = { detail = it },
                            )
                        }
                        // The placeholder spans the full row so it is not squeezed into one
                        // column.
                        if (s.items.isEmpty()) item(span = { GridItemSpan(maxLineSpan) }) { RewardsGuiEmptyState() }
                    }
                    // Shown until the state reports the last page. It is also disabled when
                    // needsRefresh is set, so paging waits for a reload.
                    if (!s.lastPage) {
                        OutlinedButton(
                            { onAction(RewardsAction.Next) },
                            Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("rewards-next"),
                            enabled = idle && !s.needsRefresh,
                        ) { Text("ЕЩЁ", fontSize = 11.sp, fontWeight = FontWeight.Bold) }
                    }
                }
            }
            // Driven by the same pending field as idle, so the bar and the disabled controls
            // appear together.
            if (s.pending != null) LinearProgressIndicator(Modifier.fillMaxWidth().height(3.dp))
            // Any message is shown under the body and cut to two lines.
            s.message?.let {
                Text(
                    it,
                    Modifier.testTag("donor-error"),
                    color = Color(0xFFFFBABA),
                    fontSize = 11.sp,
                    maxLines = 2,
                )
            }
        }
    }
    // ── Детали награды (мини-окно) + «В пыль» ──────────────────────────────────────
    detail?.let { plate ->
        s.items.firstOrNull { it.id == plate }?.let { rw ->
            RewardDetails(
                rw,
                catalog,
                s.source,
                canSpray = idle && rw.spray > 0 && s.source != RewardSource.MARKETPLACE,
                onClose = { detail = null },
                onSpray = {
                    detail = null
                    confirm = RewardsAction.Spray(plate)
                },
            )
        }
    }
    // ── Подтверждение (общий диалог) ────────────────────────────────────────────
    confirm?.let { a ->
        val id =
            when (a) {
                is RewardsAction.Take -> a.id
                is RewardsAction.Spray -> a.id
                else -> -1
            }
        // Take and Spray yield their id, and any other action maps to -1, which no shown reward
        // matches. The dialog appears only while a reward with that id is still in s.items. The
        // title and question depend on whether the action is Take, otherwise the spray wording
        // with rw.spray is used.
        s.items.firstOrNull { it.id == id }?.let { rw ->
            DonorConfirmation(
                if (a is RewardsAction.Take) "Получение награды" else "Распыление награды",
                if (a is RewardsAction.Take) {
                    "Забрать «${rw.name}»?"
                } else {
                    "Распылить «${rw.name}» за ${rw.spray} пыли?"
                },
                idle,
                { confirm = null },
                {
                    // The dialog is closed before the action is forwarded, so the action goes out
                    // once and the dialog does not stay open behind the request.
                    confirm = null
                    onAction(a)
                },
            )
        }
    }
}

/**
 * Shows one reward in a full-screen dialog. A tap outside does not close it, and dismiss requests
 * call onClose. Turning off the platform default width lets the content choose its own width
 * inside the box below.
 */
@Composable
private fun RewardDetails(
    item: RewardEntry,
    catalog: Map<Int, InventoryDefinition>,
    source: RewardSource,
    canSpray: Boolean,
    onClose: () -> Unit,
    onSpray: () -> Unit,
) {
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false),
    ) {
        // The dialog has its own window, so the activity's settings for the system bars do not
        // apply here. The view's parent supplies that window when it is a DialogWindowProvider,
        // and otherwise nothing is changed.
        val v = LocalView.current
        // прячем системные панели в окне диалога
        DisposableEffect(v) {
            ((v.parent as? DialogWindowProvider)?.window)?.let { w ->
                WindowCompat.getInsetsController(w, w.decorView).apply {
                    hide(WindowInsetsCompat.Type.systemBars())
                    // The bars stay hidden but can be brought back briefly with a swipe.
                    systemBarsBehavior =
                        WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                }
            }
            onDispose {}
        }
        BoxWithConstraints(
            Modifier.fillMaxSize().safeContentPadding().padding(10.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Captures the height left after insets and padding, so the card never grows past the
            // screen.
            val available = maxHeight
        // The card takes 92% of the width but stops at 560dp. For example, on an 800dp box it is
        // 560dp, not 736dp.
        Surface(
            Modifier
                .widthIn(max = 560.dp)
                .fillMaxWidth(0.92f)
                .heightIn(max = available),
            shape = RoundedCornerShape(7.dp),
            color = Color(0xFF242424),
        ) {
            Column(
                Modifier.padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(item.name, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                // The weight gives this row all the height left after the name and buttons, so the
                // buttons stay visible.
                Row(
                    Modifier.weight(1f).fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Artwork and info column share the row equally, but the artwork is capped at
                    // 200dp.
                    Reward106Artwork(
                        item,
                        catalog,
                        source,
                        Modifier
                            .widthIn(max = 200.dp)
                            .weight(1f)
                            .fillMaxHeight()
                            .testTag("rewards-detail-artwork"),
                    )
                    // Only this column scrolls, so a long list of plates does not push the buttons
                    // off the card.
                    Column(
                        Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // A zero or negative count is hidden rather than shown as 0.
                        if (item.count > 0) {
                            Text("Количество: " + item.count, color = Color.LightGray)
                        }
                        // Days appear only when positive.
                        if (item.days > 0) {
                            Text("Осталось дней: " + item.days, color = Color.LightGray)
                        }
                        // Each plate string gets its own line, in list order.
                        item.plates.forEach { Text(it, color = Color.White) }
                        // Hidden when spray is 0, which matches the canSpray rule used for the
                        // button.
                        if (item.spray > 0) {
                            Text("Распыление: " + item.spray + " пыли", color = Color.LightGray)
                        }
                    }
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    OutlinedButton(
                        onClose,
                        Modifier.weight(1f).heightIn(min = 48.dp).testTag("rewards-detail-close"),
                    ) { Text("Назад") }
                    // canSpray is decided by the caller: no pending request, a positive spray
                    // value, and a source other than the marketplace.
                    if (canSpray) {
                        Button(
                            onSpray,
                            Modifier.weight(1f).heightIn(min = 48.dp).testTag("rewards-spray-" + item.id),
                        ) { Text("В пыль") }
                    }
                }
            }
        }
        }
    }
}

// Filters are numbered from 1 in the order of the protocol's names.
private fun rewardFilterLabel(filter: Int): String = ClientRewardsProtocol.filterNames.getOrElse(filter - 1) { "$filter" }

/**
 * Placed inside the grid as a full-width item, so it shows where the tiles would be.
 */
@Composable
private fun RewardsGuiEmptyState() {
    Text("Наград нет", Modifier.fillMaxWidth().padding(12.dp).testTag("rewards-empty"), color = Color.LightGray, fontSize = 13.sp)
}

// The artwork opens the details; the button asks to take the reward.
@Composable
private fun RewardCard(
    item: RewardEntry,
    catalog: Map<Int, InventoryDefinition>,
    source: RewardSource,
    small: Boolean,
    enabled: Boolean,
    onNameClick: (Int) -> Unit,
    onPlateClick: (Int) -> Unit,
) {
    // One tile per reward: the artwork opens details, and the button stages a Take.
    Surface(shape = RoundedCornerShape(6.dp), color = Color(0xFF242424)) {
        Column(Modifier.padding(6.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            // The artwork stays clickable whatever enabled is, so details remain reachable during
            // a request. Its height is 80dp in narrow layouts and 104dp otherwise.
            Reward106Artwork(
                item,
                catalog,
                source,
                Modifier.fillMaxWidth().height(if (small) 80.dp else 104.dp).clickable { onPlateClick(item.id) }.testTag("rewards-item-${item.id}"),
            )
            Text(item.name, color = Color.White, fontSize = 12.sp, maxLines = 2)
            // Disabled through enabled while a request is pending. It passes only the item id, and
            // the screen builds the action from it.
            Button(
                { onNameClick(item.id) },
                Modifier.fillMaxWidth().heightIn(min = 40.dp).testTag("rewards-take-${item.id}"),
                enabled = enabled,
            ) { Text("Забрать", fontSize = 11.sp) }
        }
    }
}
