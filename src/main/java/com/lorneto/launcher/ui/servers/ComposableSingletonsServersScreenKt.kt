/*
 * Holds three composable lambdas, each built once and handed back unchanged by its getter. Two are
 * standalone Snow-tinted icons. The third has a RowScope receiver, so it can only run inside a
 * row-like layout that supplies that scope.
 */
package com.lorneto.launcher.ui.servers

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.lorneto.launcher.core.theme.Snow

object ComposableSingletonsServersScreenKt {
    private val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Назад к главной", tint = Snow)
    }
    private val refreshIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Refresh, contentDescription = "Обновить серверы", tint = Snow)
    }
    /**
     * Text, a 12 dp gap and an arrow sit side by side in the caller's row. The arrow's null
     * description makes screen readers skip it, leaving the text as the label.
     */
    private val nextButtonRow: @Composable RowScope.() -> Unit = {
        Text("ДАЛЕЕ", fontStyle = FontStyle.Italic, fontWeight = FontWeight.Bold)
        Spacer(Modifier.width(12.dp))
        Icon(Icons.AutoMirrored.Outlined.ArrowForward, contentDescription = null)
    }

    fun refreshIconContent(): @Composable () -> Unit {
        return refreshIcon
    }

    fun backIconContent(): @Composable () -> Unit {
        return backIcon
    }

    /**
     * The return type keeps the RowScope receiver, so this lambda cannot be passed where a plain
     * () -> Unit is expected.
     */
    fun nextButtonContent(): @Composable RowScope.() -> Unit {
        return nextButtonRow
    }
}
