/*
 * Renders a reward calendar inside a column: a header row with the time remaining and a mode
 * toggle, a progress bar of claimed days, and a lazy grid of day and bonus reward cells. Every
 * cell goes through Calendar106Reward, which turns a numeric status and the pending key into a
 * label, an icon and a click that passes the cell key to onClaim. Day keys are the day index and
 * bonus keys add ClientCalendarProtocol.BONUS_OFFSET, so one key serves as grid key, test tag,
 * pending match and claim argument. The showAll flag switches between a horizontal day strip and a
 * full grid, and the focused flag limits the initial auto-scroll to one successful run.
 */
package com.lorneto.launcher.game

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorneto.launcher.core.game.CalendarMenuState
import com.lorneto.launcher.core.game.ClientCalendarProtocol

// Day status codes: 1 in progress, 2 available, 3 claimed (bonuses use 4 for claimed).
@Composable
internal fun ColumnScope.Calendar106Content(
    s: CalendarMenuState,
    onClaim: (Int) -> Unit,
    secondsLeft: Int? = s.playSecondsLeft,
) {
    // The two flags use rememberSaveable so they survive recreation; if focused were not saved, a
    // rotation would scroll the day strip back to its target.
    var showAll by rememberSaveable { mutableStateOf(false) }
    val daysScroll = rememberLazyListState()
    var focused by rememberSaveable { mutableStateOf(false) }

    // Scroll once to the first available day, otherwise to the first one in progress.
    LaunchedEffect(s.days.isNotEmpty(), showAll) {
        // The effect restarts when days become non-empty or showAll flips; it skips the full-grid
        // mode, where daysScroll is not attached to the LazyRow, and every run after the first
        // success.
        if (!focused && !showAll && s.days.isNotEmpty()) {
            // Example: days [3,1,2,0] give target 2; [3,1,0] has no 2 and gives indexOf(1) = 1;
            // [3,3] has neither, indexOf(1) = -1, and maxOf clamps it to 0.
            val target = s.days.indexOf(2)
                .takeIf { it >= 0 }
                ?: maxOf(s.days.indexOf(1), 0)
            daysScroll.scrollToItem(target)
            // Set only after the suspending scroll returns, so an effect cancelled mid-scroll
            // leaves focused false and the next run tries again.
            focused = true
        }
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            // A null daysLeft or level shows a dash instead of the text "null".
            val daysText = s.daysLeft?.let { "$it дн." } ?: "—"
            Text(
                text = "До конца: $daysText · Уровень: ${s.level ?: "—"}",
                color = Color.White,
                fontSize = 12.sp,
                modifier = Modifier.fillMaxWidth(),
            )
            // Copied into a local so the null and sign checks apply to one value; 125 seconds
            // shows 2 min 5 sec, exactly 0 shows the waiting text, and null or a negative value
            // shows neither line.
            val sec = secondsLeft
            if (sec != null && sec > 0) {
                Text(
                    "До награды: ${sec / 60} мин. ${sec % 60} сек.",
                    color = Color.LightGray,
                    fontSize = 11.sp,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            if (sec == 0) {
                Text(
                    "Ожидаем обновление награды от сервера…",
                    color = Color.LightGray,
                    fontSize = 11.sp,
                )
            }
        }
        // The label names the mode the button switches to, not the current one.
        Gui106Action(
            label = if (showAll) "К календарю" else "Все награды",
            onClick = { showAll = !showAll },
            modifier = Modifier.testTag("calendar-toggle-all"),
            color = Standalone106Colors.GrayBlue,
        )
    }

    if (s.days.isNotEmpty()) {
        // Only status 3 counts, and bonuses are left out; 7 of 28 days claimed gives 0.25, and the
        // enclosing check keeps the divisor above zero.
        val claimed = s.days.count { it == 3 }
        LinearProgressIndicator(
            progress = { claimed / s.days.size.toFloat() },
            color = Standalone106Colors.Red,
            trackColor = Standalone106Colors.DarkBlue,
            modifier = Modifier
                .fillMaxWidth()
                .height(3.dp),
        )
    }

    BoxWithConstraints(
        Modifier
            .fillMaxWidth()
            .weight(1f),
    ) {
        // A font scale above 1.15 widens each column and heightens the day strip.
        val largeFont = LocalDensity.current.fontScale > 1.15f
        // Example: 450 dp at normal scale gives 4.5, truncated to 4 columns; 1000 dp at large
        // scale gives about 8.9, clamped to 7; under 100 dp gives 0, raised to 1; 700 dp or more
        // at normal scale is always 7.
        val columns = if (maxWidth < 700.dp || largeFont) {
            (maxWidth / if (largeFont) 112.dp else 100.dp).toInt().coerceIn(1, 7)
        } else {
            7
        }
        LazyVerticalGrid(
            columns = GridCells.Fixed(columns),
            modifier = Modifier
                .fillMaxSize()
                .testTag("calendar-grid"),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            if (s.days.isEmpty()) {
                // With no days, an empty full-width item takes the first line of the grid.
                item(span = { GridItemSpan(maxLineSpan) }) { }
            }

            if (showAll) {
                // Full-grid mode gives each day its own cell keyed by its index, the same key the
                // strip uses.
                items(s.days.size, key = { it }) { index ->
                    Calendar106Reward(
                        title = "День ${index + 1}",
                        status = s.days[index],
                        bonus = false,
                        key = index,
                        pending = s.pending,
                        onClaim = onClaim,
                    )
                }
            } else if (s.days.isNotEmpty()) {
                // In strip mode all days share one full-width grid item whose LazyRow holds
                // daysScroll, so the auto-scroll moves this row.
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                        Text(
                            "ЕЖЕДНЕВНЫЕ НАГРАДЫ",
                            color = Color.White,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // The row gets a fixed height, taller with large fonts, so it fits cells
                        // with their 106 dp minimum height.
                        LazyRow(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(if (largeFont) 122.dp else 110.dp)
                                .testTag("calendar-days"),
                            state = daysScroll,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            itemsIndexed(s.days, key = { index, _ -> index }) { index, _ ->
                                Calendar106Reward(
                                    title = "День ${index + 1}",
                                    status = s.days[index],
                                    bonus = false,
                                    key = index,
                                    pending = s.pending,
                                    onClaim = onClaim,
                                )
                            }
                        }
                    }
                }
            }

            if (s.bonuses.isNotEmpty()) {
                // A full-span item fills a whole line, so the bonuses after it always start on a
                // fresh line rather than continuing a row of days.
                item(span = { GridItemSpan(maxLineSpan) }) { }
            }

            // Offsetting the key keeps bonus keys apart from the day index keys in the same grid
            // and in the pending match.
            items(s.bonuses.size, key = { it + ClientCalendarProtocol.BONUS_OFFSET }) { index ->
                Calendar106Reward(
                    title = "Бонус ${index + 1}",
                    status = s.bonuses[index],
                    bonus = true,
                    key = index + ClientCalendarProtocol.BONUS_OFFSET,
                    pending = s.pending,
                    onClaim = onClaim,
                )
            }
        }
    }
}

@Composable
private fun Calendar106Reward(
    title: String,
    status: Int,
    bonus: Boolean,
    key: Int,
    pending: Int?,
    onClaim: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Claimed depends on the kind: 3 for days, 4 for bonuses, so a bonus with status 3 is not yet
    // claimed.
    val claimed = if (bonus) status == 4 else status == 3
    val available = status == 2
    // Branch order matters: a pending match wins even over claimed or available. A bonus with
    // status 1 or 3 gets the level label, a bonus with 2 is available, and a day with 0 or 4 is
    // unavailable.
    val label = when {
        pending == key -> "Ожидание…"
        claimed -> "Получена"
        available -> "Доступна"
        bonus && status in 1..3 -> "Нужен уровень 4"
        status == 1 -> "В процессе"
        else -> "Недоступна"
    }
    Gui106ItemFrame(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 106.dp)
            .testTag("calendar-claim-$key")
            .clickable(enabled = available && pending == null, role = Role.Button) {
                // Clicks are enabled only for an available cell and only while no claim is pending
                // for any cell, so at most one claim at a time starts from this view.
                onClaim(key)
            },
        accent = if (available) Standalone106Colors.Red else Standalone106Colors.GrayBlue,
        selected = available,
        content = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                Text(
                    title,
                    color = Color.White,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.fillMaxWidth(),
                )
                // The icon changes to the check mark once the cell counts as claimed for its kind.
                Visual03Image(
                    if (claimed) "ic_check_correct" else "ic_reward",
                    modifier = Modifier.size(28.dp),
                )
                Text(
                    label,
                    color = if (available) Color.White else Color.LightGray,
                    fontSize = 10.sp,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
    )
}
