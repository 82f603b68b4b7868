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

/**
 * Each lambda is one shared instance held by the object, so content passed from here keeps the
 * same reference on every recomposition.
 */
internal object ComposableSingletons {

    object CasesGuiScreenKt {

        internal val `lambda$_1407667558`: @Composable () -> Unit = {
            Icon(imageVector = Icons.Outlined.Close, contentDescription = "Закрыть кейсы", tint = Color.White)
        }

        /**
         * Same icon and description as `lambda$_1407667558`, but a separate instance, so the two
         * are not equal by reference.
         */
        internal val `lambda$1945830212`: @Composable () -> Unit = {
            Icon(imageVector = Icons.Outlined.Close, contentDescription = "Закрыть кейсы", tint = Color.White)
        }

        /**
         * The LazyItemScope receiver means this only fits as an item body inside a lazy list.
         */
        internal val `lambda$_1908191841`: @Composable LazyItemScope.() -> Unit = {
            Text(text = "Для безопасного открытия требуется серверный патч GUI73. Цена и награды не подменяются локально.", color = Color.LightGray, fontSize = 12.sp)
        }

        /**
         * The RowScope receiver matches row-laid-out content slots such as a Material 3 button's.
         */
        internal val `lambda$1305265332`: @Composable RowScope.() -> Unit = {
            Text(text = "Сохранить в наградах")
        }

        internal val `lambda$860770522`: @Composable RowScope.() -> Unit = {
            Text(text = "Распылить результаты")
        }

        internal val `lambda$_38426241`: @Composable RowScope.() -> Unit = {
            Text(text = "Магазин", fontSize = 12.sp)
        }

        internal val `lambda$_504852362`: @Composable RowScope.() -> Unit = {
            Text(text = "Обновить", fontSize = 12.sp)
        }
    }

    object ConnectionFailurePanelKt {

        internal val `lambda$_1609041149`: @Composable RowScope.() -> Unit = {
            Text(text = "Повторить подключение", fontSize = 14.sp)
        }

        internal val `lambda$124392669`: @Composable RowScope.() -> Unit = {
            Text(text = "Сохранить лог", fontSize = 14.sp)
        }

        internal val `lambda$2119565190`: @Composable RowScope.() -> Unit = {
            Text(text = "Вернуться в лаунчер", fontSize = 14.sp)
        }
    }
}
