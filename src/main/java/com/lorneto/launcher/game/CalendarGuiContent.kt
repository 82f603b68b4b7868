/*
 * Renders a reward calendar from a CalendarMenuState and reports claims back through onClaim as an
 * integer key. CalendarGuiContent first derives a timer value, then either hands everything to
 * Calendar106Content when LocalGui106 is set, or draws its own header, progress bar and lazy grid.
 * Days and bonuses share one card, CalendarReward, which maps numeric statuses to icon, label,
 * border colour and button state. Bonus cards use keys shifted by
 * ClientCalendarProtocol.BONUS_OFFSET, so a single onClaim callback and a single pending value
 * serve both lists.
 */
package com.lorneto.launcher.game

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorneto.launcher.core.game.CalendarMenuState
import com.lorneto.launcher.core.game.ClientCalendarProtocol

@Composable
fun ColumnScope.CalendarGuiContent(
    state: CalendarMenuState,
    onClaim: (Int) -> Unit,
) {
    // Computed before the LocalGui106 branch so both layouts receive the same timer value, keyed
    // on playSecondsLeft and timerRevision.
    val calendarTimerSeconds = rememberCalendar106Seconds(
        state.playSecondsLeft,
        state.timerRevision,
    )
    // The early return skips the whole default layout below, so nothing from it is drawn alongside
    // Calendar106Content.
    if (LocalGui106.current) {
        Calendar106Content(
            state,
            onClaim,
            calendarTimerSeconds,
        )
        return
    }
    // A null daysLeft or level is shown as a dash instead of a number.
    Text(
        text = "До конца: ${state.daysLeft?.let { "$it дн." } ?: "—"}" +
            "   ·   Уровень: ${state.level ?: "—"}",
        color = Color.LightGray,
        fontSize = 13.sp,
        maxLines = 2,
    )
    // Splits seconds into minutes and remainder, e.g. 125 gives "2 мин. 5 сек."; a null or
    // negative value shows no line.
    calendarTimerSeconds?.takeIf { it > 0 }?.let { sec ->
        Text(
            text = "До ежедневной награды: ${sec / 60} мин. ${sec % 60} сек. · по данным сервера",
            color = Color.LightGray,
            fontSize = 12.sp,
            maxLines = 2,
        )
    }
    // Exactly zero shows the waiting message instead, so at most one of these two timer lines
    // appears.
    calendarTimerSeconds?.takeIf { it == 0 }?.let {
        Text(
            text = "Ожидаем обновление награды от сервера…",
            color = Color.LightGray,
            fontSize = 12.sp,
        )
    }
    if (state.days.isNotEmpty()) {
        // For days, status 3 counts as received; with 7 days of which 3 are at status 3 the bar
        // shows 3/7, about 0.43. Bonuses are not counted, and the isNotEmpty guard keeps the
        // division away from a zero size.
        val got = state.days.count { it == 3 }
        LinearProgressIndicator(
            progress = { got.toFloat() / state.days.size.toFloat() },
            modifier = Modifier.fillMaxWidth(),
            color = Color(0xFFED334D),
            trackColor = Color(0xFF3A3A3A),
        )
        Text(
            text = "Получено: $got / ${state.days.size}",
            color = Color.LightGray,
            fontSize = 11.sp,
        )
    }
    // weight(1f) gives the grid the height left in the parent column, and Adaptive fits as many
    // columns of at least 130 dp as the width allows.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(minSize = 130.dp),
        modifier = Modifier
            .fillMaxWidth()
            .weight(1f)
            .testTag("calendar-grid"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // With no days, a full-width placeholder row is shown in place of the cards.
        if (state.days.isEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                calendarWaitingText()
            }
        }
        // Day keys are plain list positions, the same values later passed to onClaim.
        itemsIndexed(state.days, key = { index, _ -> index }) { index, status ->
            CalendarDay(
                status = status,
                index = index,
                state = state,
                onClaim = onClaim,
            )
        }
        if (state.bonuses.isNotEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                calendarBonusRewardsHeader()
            }
        }
        // Bonus keys are offset so they don't clash with day keys.
        itemsIndexed(state.bonuses, key = { index, _ -> ClientCalendarProtocol.BONUS_OFFSET + index }) { index, status ->
            CalendarBonus(
                status = status,
                index = index,
                state = state,
                onClaim = onClaim,
            )
        }
    }
}

/**
 * Titles are 1-based while keys stay 0-based: index 0 becomes "День 1" with key 0.
 */
@Composable
private fun CalendarDay(status: Int, index: Int, state: CalendarMenuState, onClaim: (Int) -> Unit) =
    CalendarReward("День ${index + 1}", status, false, index, state.pending, onClaim)

/**
 * The key here is BONUS_OFFSET plus the index, matching the grid key, so comparing it with pending
 * marks the right card.
 */
@Composable
private fun CalendarBonus(status: Int, index: Int, state: CalendarMenuState, onClaim: (Int) -> Unit) =
    CalendarReward("Бонус ${index + 1}", status, true, ClientCalendarProtocol.BONUS_OFFSET + index, state.pending, onClaim)

/**
 * Status 2 means claimable for both kinds: it gives the red border, the green label and, when
 * nothing is pending, an enabled button.
 */
@Composable
private fun CalendarReward(
    title: String,
    status: Int,
    bonus: Boolean,
    key: Int,
    pending: Int?,
    onClaim: (Int) -> Unit,
) {
    Surface(
        modifier = Modifier.border(
            width = 1.dp,
            color = if (status == 2) Color(0xFFB72B42) else Color(0xFF424242),
            shape = RoundedCornerShape(6.dp),
        ),
        shape = RoundedCornerShape(6.dp),
        color = Color(0xFF282828),
    ) {
        Column(
            modifier = Modifier.padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Days mark a received reward with 3 and bonuses with 4, so both icon names are
                // computed and the bonus flag picks one.
                val iconCommon = if (status == 3) "ic_check_correct" else "ic_reward"
                val iconBonus = if (status == 4) "ic_check_correct" else "ic_reward"
                Visual03Image(
                    if (bonus) iconBonus else iconCommon,
                    modifier = Modifier.size(24.dp),
                )
                Text(
                    text = title,
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                )
            }
            Text(
                text = when {
                    bonus -> when (status) {
                        4 -> "Получена"
                        2 -> "Доступна"
                        // For bonuses, statuses 1 and 3 both mean the level requirement is unmet
                        // rather than progress or receipt.
                        1, 3 -> "Нужен уровень 4"
                        else -> "Недоступна"
                    }
                    status == 3 -> "Получена"
                    status == 2 -> "Доступна"
                    status == 1 -> "В процессе"
                    else -> "Недоступна"
                },
                color = if (status == 2) Color(0xFF79DBAC) else Color.LightGray,
                fontSize = 12.sp,
            )
            // Any pending claim disables every card's button, and only the card whose key equals
            // pending shows the waiting text.
            Button(
                onClick = { onClaim(key) },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .testTag("calendar-claim-$key"),
                enabled = status == 2 && pending == null,
                contentPadding = PaddingValues(6.dp),
            ) {
                Text(
                    text = if (pending == key) "Ожидание…" else "Забрать",
                    fontSize = 12.sp,
                )
            }
        }
    }
}
