package com.lorneto.launcher.game

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * align() needs the BoxScope receiver; the title is centred within its enclosing Box.
 */
private val commerceTitleLambda: @Composable BoxScope.() -> Unit = { Text("СЕМЕЙНЫЕ ТОКЕНЫ", Modifier.align(Alignment.Center), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold) }

/**
 * The RowScope receiver matches the content slot type of a Material3 Button.
 */
private val quantityButtonLambda: @Composable RowScope.() -> Unit = {
    Text("Указать количество")
}
