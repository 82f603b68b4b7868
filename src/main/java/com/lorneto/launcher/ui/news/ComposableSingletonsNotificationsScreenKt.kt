/*
 * Holds two icon composables, each built once as a property; its getter hands back that same
 * stored lambda on every call, so callers reuse one instance. Both icons are tinted Snow and carry
 * a description for screen readers.
 */
package com.lorneto.launcher.ui.news

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.DoneAll
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.lorneto.launcher.core.theme.Snow

object ComposableSingletonsNotificationsScreenKt {
    private val readAllIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.DoneAll, contentDescription = "Прочитать все", tint = Snow)
    }
    private val closeMessageIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Close, contentDescription = "Закрыть сообщение", tint = Snow)
    }

    /**
     * Returns the stored property instead of building a new lambda each call.
     */
    fun closeMessageIconContent(): @Composable () -> Unit {
        return closeMessageIcon
    }

    fun readAllIconContent(): @Composable () -> Unit {
        return readAllIcon
    }
}
