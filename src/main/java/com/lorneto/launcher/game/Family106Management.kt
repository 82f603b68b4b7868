package com.lorneto.launcher.game

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Top-level val, so the lambda is created once and reused; the LazyItemScope receiver lets it go
 * straight into a lazy list item.
 */
private val managementTitleLambda: @Composable LazyItemScope.() -> Unit = {
    Text("УПРАВЛЕНИЕ ДОСТУПОМ", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
}

private val accessDeniedTextLambda: @Composable LazyItemScope.() -> Unit = {
    Text("Настройки доступа недоступны.", color = Color.LightGray, fontSize = 12.sp)
}


private val addAdIconLambda: @Composable () -> Unit = {
    Icon(Icons.Outlined.Add, "Написать объявление", Modifier.size(26.dp), Color.White)
}


/**
 * No size modifier, so Icon's default size applies, unlike the 26.dp add icon.
 */
private val deleteAdIconLambda: @Composable () -> Unit = { Icon(Icons.Outlined.DeleteOutline, "Удалить объявление", tint = donateRed) }
