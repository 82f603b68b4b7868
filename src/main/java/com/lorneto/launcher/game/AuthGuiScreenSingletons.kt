/*
 * Defines top-level composable lambdas for the left and right chevron icons of a character
 * switcher and for a forgot-password label. Because they are top-level values, each lambda
 * instance is created once and reused instead of being rebuilt in the calling screen.
 */
package com.lorneto.launcher.game

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.sp

import com.lorneto.launcher.core.theme.Snow

/**
 * The contentDescription gives screen readers a label for the left chevron. Changing the tint here
 * without also changing nextCharacterIcon would make the pair look different.
 */
internal val previousCharacterIcon: @Composable () -> Unit = {
    Icon(
        Icons.Outlined.ChevronLeft,
        contentDescription = "Предыдущий персонаж",
        tint = Snow,
    )
}

/**
 * Mirrors previousCharacterIcon; both take their tint from the theme's Snow color.
 */
internal val nextCharacterIcon: @Composable () -> Unit = {
    Icon(
        Icons.Outlined.ChevronRight,
        contentDescription = "Следующий персонаж",
        tint = Snow,
    )
}

/**
 * The RowScope receiver means this is invoked as row content. The hex color is a fixed, fully
 * opaque ARGB value and is not taken from the theme.
 */
internal val forgotPasswordText: @Composable RowScope.() -> Unit = {
    Text(
        "Забыли пароль?",
        color = Color(0xFFD6D4CC),
        fontSize = 11.sp,
        fontStyle = FontStyle.Italic,
    )
}
