/*
 * Renders a fixed about page: a card with title lines and the launcher, client and cache versions
 * read from the given HomeUiState, followed by a short note on the play button and downloads.
 */
package com.lorneto.launcher.ui.about

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.lorneto.launcher.core.theme.Muted
import com.lorneto.launcher.core.theme.Snow
import com.lorneto.launcher.ui.components.LauncherCard
import com.lorneto.launcher.ui.components.LauncherScreen
import com.lorneto.launcher.ui.home.HomeUiState

@Composable
fun AboutScreen(state: HomeUiState) {
    LauncherScreen("О лаунчере", "Yankyzz RolePlay • официальный лаунчер проекта") {
        LauncherCard {
            Text("YANKYZZ", color = Snow, fontSize = 32.sp, fontWeight = FontWeight.Black)
            Text("ROLEPLAY", color = Color(0xFFE43B4F), fontSize = 16.sp, fontWeight = FontWeight.Bold)
            // The launcher version comes from launcherConfig, while the client and cache versions
            // below come from manifest, so each can change on its own.
            Text("Launcher ${state.launcherConfig.launcherVersion} • Автор: YANKYZZ ROLEPLAY", color = Muted)
            Text("Клиент: ${state.manifest.clientVersion}", color = Muted)
            Text("Cache: ${state.manifest.cacheVersion}", color = Muted)
        }
        Text("Кнопка «ИГРАТЬ» запускает клиент с выбранным сервером. Игровые ресурсы доступны в «Загрузках».", color = Muted, fontSize = 13.sp)
    }
}
