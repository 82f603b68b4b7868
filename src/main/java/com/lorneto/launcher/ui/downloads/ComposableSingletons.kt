/*
 * Holds one composable label for a row-scoped slot, such as a button's content, so callers can
 * share it.
 */
package com.lorneto.launcher.ui.downloads

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

object ComposableSingletonsDownloadsScreenKt {
    /**
     * Initialized once with the object, so every call site shares this same lambda instance.
     */
    internal val updateApkLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "ОБНОВИТЬ APK",
            fontSize = 11.sp
        )
    }
}
