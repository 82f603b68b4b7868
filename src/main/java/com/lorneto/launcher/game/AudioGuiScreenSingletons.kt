/*
 * Holds one top-level composable lambda, created once, that shows a gray "no records on this page"
 * message as a lazy-list item.
 */
package com.lorneto.launcher.game

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/**
 * The LazyItemScope receiver means this lambda can only be passed where lazy-list item content is
 * expected.
 */
internal val emptyAudioPageText: @Composable LazyItemScope.() -> Unit = {
    Text(
        "На этой странице нет записей",
        color = Color.LightGray,
        fontSize = 12.sp,
    )
}
