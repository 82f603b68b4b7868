/*
 * Static Compose lambdas for a case window, each with a LazyItemScope receiver so it can serve as
 * a lazy list item body. Each draws one fixed header, status line or progress row, and as vals on
 * an object each lambda is built once and shared by every caller.
 */
package com.lorneto.launcher.game

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsCases106WindowKt {
	/**
	 * Full-width light-gray 11 sp status text saying the server's confirmation is awaited.
	 */
	internal val awaitingConfirmationRow: @Composable LazyItemScope.() -> Unit = {
		Text(
			text = "Ожидаем подтверждение сервера…",
			modifier = Modifier.fillMaxWidth(),
			color = Color.LightGray,
			fontSize = 11.sp,
		)
	}

	internal val awaitingResultRow: @Composable LazyItemScope.() -> Unit = {
		Row(
			modifier = Modifier
				.fillMaxWidth()
				.testTag("cases-awaiting-server"),
			horizontalArrangement = Arrangement.spacedBy(
				10.dp,
			),
			verticalAlignment = Alignment.CenterVertically,
		) {
			// A 24 dp spinner with a 2 dp stroke sits 10 dp left of the label, both centred
			// vertically.
			CircularProgressIndicator(
				modifier = Modifier.size(24.dp),
				color = Color.White,
				strokeWidth = 2.dp,
			)
			Text(
				text = "Ожидаем результат сервера…",
				color = Color.LightGray,
				fontSize = 12.sp,
			)
		}
	}

	/**
	 * Semibold white text stands out from the gray status lines as a section header.
	 */
	internal val caseContentsHeader: @Composable LazyItemScope.() -> Unit = {
		Text(
			text = "СОДЕРЖИМОЕ КЕЙСА",
			modifier = Modifier.fillMaxWidth(),
			color = Color.White,
			fontSize = 12.sp,
			fontWeight = FontWeight.SemiBold,
		)
	}

	/**
	 * Says opening is temporarily unavailable because the server did not confirm a safe price.
	 */
	internal val openingUnavailableNotice: @Composable LazyItemScope.() -> Unit = {
		Text(
			text = "Открытие временно недоступно: сервер не подтвердил безопасную цену.",
			modifier = Modifier.fillMaxWidth(),
			color = Color.LightGray,
			fontSize = 11.sp,
		)
	}
}
