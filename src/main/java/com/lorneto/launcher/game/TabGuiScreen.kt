/*
 * Draws a full-screen dimmed overlay that lists connected players from a TabGuiState. It shows a
 * title bar with the online count and a close button, a fixed column-header row, a scrolling list
 * with one row per player, and an optional status line at the bottom. The outer BoxWithConstraints
 * measures the available height and switches row heights, font sizes and column widths to a
 * compact set when space is short. The close button and the system back gesture both call the same
 * onClose callback.
 */
package com.lorneto.launcher.game

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorneto.launcher.core.game.TabGuiState

@Composable
fun TabGuiScreen(state: TabGuiState, onClose: () -> Unit) {
    // While this composable is in composition, back presses are routed to onClose, so back
    // dismisses the overlay instead of the underlying screen.
    BackHandler(onBack = onClose)
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = .36f)).safeDrawingPadding().padding(horizontal = 18.dp, vertical = 10.dp).testTag("tab-gui"),
        contentAlignment = Alignment.Center,
    ) {
        // maxHeight is measured inside the safe-drawing insets and the 10dp vertical padding, so
        // 375dp of inset-free height becomes 355dp and selects compact sizing; exactly 360dp stays
        // in regular mode.
        val compact = maxHeight < 360.dp
        Column(
            Modifier
                .widthIn(max = 1000.dp)
                .fillMaxWidth()
                .fillMaxHeight()
                .background(Color(0xFF121317).copy(alpha = .78f), RoundedCornerShape(7.dp))
                .border(1.dp, Color.White.copy(alpha = .1f), RoundedCornerShape(7.dp))
                .padding(horizontal = 12.dp),
        ) {
            Row(Modifier.fillMaxWidth().height(if (compact) 48.dp else 58.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("ИГРОКИ", Modifier.weight(1f), color = Color.White, fontSize = if (compact) 19.sp else 24.sp, fontWeight = FontWeight.Bold)
                // The count is hidden while loading even if players already holds entries, e.g.
                // loading with 3 players shows "ОНЛАЙН — / 50".
                val online = state.players.size.takeIf { !state.loading }?.toString() ?: "—"
                Text("ОНЛАЙН $online / ${state.maxPlayers ?: "—"}", Modifier.testTag("tab-online"), color = Color(0xFFD3D4D8), fontSize = if (compact) 12.sp else 14.sp, fontWeight = FontWeight.SemiBold)
                IconButton(onClose, Modifier.size(48.dp)) { Icon(Icons.Default.Close, "Закрыть", Modifier.size(24.dp), Color.White) }
            }
            Row(Modifier.fillMaxWidth().height(32.dp).background(Color.White.copy(alpha = .04f)).padding(horizontal = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                // These header widths must stay equal to the per-row widths used for each player
                // row so the columns line up; both use the same compact switch.
                TabCell("ID", Modifier.width(if (compact) 44.dp else 64.dp), true)
                TabCell("НИКНЕЙМ", Modifier.weight(1f), true)
                TabCell("УРОВЕНЬ", Modifier.width(if (compact) 82.dp else 108.dp), true)
                TabCell("ПИНГ", Modifier.width(if (compact) 54.dp else 76.dp), true)
            }
            LazyColumn(Modifier.weight(1f).fillMaxWidth().testTag("tab-players")) {
                // Players are keyed by id, so ids must be unique within the list or LazyColumn
                // fails on duplicate keys; index only drives the alternating row shading.
                itemsIndexed(state.players, key = { _, player -> player.id }) { index, player ->
                    Row(
                        Modifier.fillMaxWidth().height(if (compact) 24.dp else 27.dp).background(if (index % 2 == 0) Color.Black.copy(alpha = .09f) else Color.White.copy(alpha = .03f)).padding(horizontal = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        TabCell("#${player.id}", Modifier.width(if (compact) 44.dp else 64.dp))
                        TabCell(player.nickname, Modifier.weight(1f))
                        // A null level or ping renders as a dash, and a known ping gets the мс
                        // suffix.
                        TabCell(player.level?.toString() ?: "—", Modifier.width(if (compact) 82.dp else 108.dp))
                        TabCell(player.ping?.let { "$it мс" } ?: "—", Modifier.width(if (compact) 54.dp else 76.dp))
                    }
                }
            }
            (state.message ?: if (state.loading) "Получаем список игроков…" else null)?.let {
                // The message takes precedence over the loading text; when both are absent, no
                // line is drawn and the list keeps that space.
                Text(it, Modifier.padding(vertical = 5.dp), color = Color(0xFFB6B8C1), fontSize = 11.sp)
            }
        }
    }
}

/**
 * Every cell is forced to one ellipsized line so long nicknames cannot wrap and overflow the fixed
 * row heights; header cells use smaller, dimmer, semibold text.
 */
@Composable
private fun TabCell(text: String, modifier: Modifier, header: Boolean = false) {
    Text(
        text,
        modifier.padding(vertical = 3.dp),
        color = if (header) Color(0xFF999DA8) else Color(0xFFECECF1),
        fontSize = if (header) 10.sp else 13.sp,
        fontWeight = if (header) FontWeight.SemiBold else FontWeight.Normal,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}
