/*
 * Holds composable lambdas created once as properties of nested objects, one per screen, so
 * callers pass the same slot content instances instead of building new lambdas on each
 * recomposition. The RowScope receivers match button content slots, the LazyItemScope receiver a
 * lazy list item, and the plain lambdas an icon slot.
 */
package com.lorneto.launcher.game

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

internal object ComposableSingletons {

    object CasesGuiScreenKt {

        /**
         * The tint is fixed to white instead of following the surrounding content color.
         */
        internal val closeIcon: @Composable () -> Unit = {
            Icon(imageVector = Icons.Outlined.Close, contentDescription = "Закрыть кейсы", tint = Color.White)
        }

        /**
         * Same icon and description as closeIcon, but a separate instance, so the two
         * are not equal by reference.
         */
        internal val secondCloseIcon: @Composable () -> Unit = {
            Icon(imageVector = Icons.Outlined.Close, contentDescription = "Закрыть кейсы", tint = Color.White)
        }

        /**
         * Being an extension on LazyItemScope, it can only be invoked inside a lazy list item; the
         * gray 12 sp text sets it apart from the main content.
         */
        internal val safeOpeningNotice: @Composable LazyItemScope.() -> Unit = {
            Text(text = "Для безопасного открытия требуется серверный патч GUI73. Цена и награды не подменяются локально.", color = Color.LightGray, fontSize = 12.sp)
        }

        internal val saveToRewardsLabel: @Composable RowScope.() -> Unit = {
            Text(text = "Сохранить в наградах")
        }

        internal val dustResultsLabel: @Composable RowScope.() -> Unit = {
            Text(text = "Распылить результаты")
        }

        /**
         * Shop and refresh labels are set to 12 sp, unlike the two labels above, which keep the
         * default size.
         */
        internal val shopLabel: @Composable RowScope.() -> Unit = {
            Text(text = "Магазин", fontSize = 12.sp)
        }

        internal val refreshLabel: @Composable RowScope.() -> Unit = {
            Text(text = "Обновить", fontSize = 12.sp)
        }
    }

    object ConnectionFailurePanelKt {

        /**
         * All three panel labels share a 14 sp size.
         */
        internal val retryLabel: @Composable RowScope.() -> Unit = {
            Text(text = "Повторить подключение", fontSize = 14.sp)
        }

        internal val saveLogLabel: @Composable RowScope.() -> Unit = {
            Text(text = "Сохранить лог", fontSize = 14.sp)
        }

        internal val returnToLauncherLabel: @Composable RowScope.() -> Unit = {
            Text(text = "Вернуться в лаунчер", fontSize = 14.sp)
        }
    }
}
