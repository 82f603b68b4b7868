/*
 * Supplies a waiting-for-server placeholder and a bonus-rewards header as top-level lazy-grid item
 * lambdas. They parallel the calendar106 versions but differ in size and wording.
 */
package com.lorneto.launcher.game

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * No fontSize is passed, so the size falls back to the Text default from the surrounding text
 * style.
 */
internal val calendarWaitingText: @Composable LazyGridItemScope.() -> Unit = {
    Text(
        text = "Ожидаем состояние календаря от сервера…",
        color = Color.LightGray,
    )
}

/**
 * This header is 16.sp Bold with 8.dp top padding, compared with 12.sp SemiBold for
 * calendar106BonusesHeader. It has no fillMaxWidth, so it takes only its text's width.
 */
internal val calendarBonusRewardsHeader: @Composable LazyGridItemScope.() -> Unit = {
    Text(
        text = "Бонусные награды",
        color = Color.White,
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(top = 8.dp),
    )
}
