/*
 * Provides two fixed lazy-grid items for a calendar screen. One is a placeholder that says
 * calendar state is awaited from the server, and the other is a bonuses section header.
 */
package com.lorneto.launcher.game

import androidx.compose.foundation.layout.fillMaxWidth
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
 * This is the same message as calendarWaitingText, but it is fixed at 12.sp instead of using the
 * default text size.
 */
internal val calendar106WaitingText: @Composable LazyGridItemScope.() -> Unit = {
    Text(
        "Ожидаем состояние календаря от сервера…",
        color = Color.LightGray,
        fontSize = 12.sp,
    )
}

/**
 * fillMaxWidth makes the header span the whole width of its grid item, and the 4.dp top padding
 * adds space above it.
 */
internal val calendar106BonusesHeader: @Composable LazyGridItemScope.() -> Unit = {
    Text(
        text = "БОНУСЫ",
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
        color = Color.White,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
