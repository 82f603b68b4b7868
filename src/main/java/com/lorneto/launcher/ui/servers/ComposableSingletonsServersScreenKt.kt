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

/**
 * The lambdas are built once when the object loads, and the getters only hand back those stored
 * instances.
 */
object ComposableSingletonsServersScreenKt {
    private val `lambda$1267743236`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Назад к главной", tint = Snow)
    }
    private val `_lambda$_1297719489`: @Composable () -> Unit = {
        Icon(Icons.Outlined.Refresh, contentDescription = "Обновить серверы", tint = Snow)
    }
    /**
     * The RowScope receiver lets this be passed where row content is expected, so the text, gap
     * and arrow sit side by side. The arrow has no description because the text beside it already
     * names the action.
     */
    private val `lambda$313647055`: @Composable RowScope.() -> Unit = {
        Text("ДАЛЕЕ", fontStyle = FontStyle.Italic, fontWeight = FontWeight.Bold)
        Spacer(Modifier.width(12.dp))
        Icon(Icons.AutoMirrored.Outlined.ArrowForward, contentDescription = null)
    }

    fun `getLambda$_1297719489$app_debug`(): @Composable () -> Unit {
        return `_lambda$_1297719489`
    }

    fun `getLambda$1267743236$app_debug`(): @Composable () -> Unit {
        return `lambda$1267743236`
    }

    fun `getLambda$313647055$app_debug`(): @Composable RowScope.() -> Unit {
        return `lambda$313647055`
    }
}
