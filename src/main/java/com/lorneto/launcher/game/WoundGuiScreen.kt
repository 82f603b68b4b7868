/*
 * Shows a full-screen overlay for a WoundState: a tinted backdrop with two stacked images, then a
 * centered, scrollable column with a heading, an optional name line, two side-by-side choices and
 * an optional message. Each choice reports through onAction, with 1 for the left button and 2 for
 * the right. Both buttons are disabled while s.pending is non-null. LocalGui106 picks the backdrop
 * tint and decides whether WoundChoice shows its description.
 */
package com.lorneto.launcher.game

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeContentPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorneto.launcher.core.game.WoundState

@Composable
fun WoundGuiScreen(s: WoundState, onAction: (Int) -> Unit) {
    val grid106 = LocalGui106.current
    BoxWithConstraints(Modifier.fillMaxSize().background(Color(if (grid106) 0xCC252525 else 0x88000000)), contentAlignment = Alignment.Center) {
        // Below 650 dp of width, the heading shrinks from 30 to 24 sp and the name line from 22 to
        // 16 sp.
        val small = maxWidth < 650.dp
        Visual03Image("bg_wound_system_ellipse", modifier = Modifier.matchParentSize())
        Visual03Image("img_wound_system_smile_res", null, Modifier.matchParentSize(), false)
        // The column is capped at 800 dp and centered, so wide screens get margins. The vertical
        // scroll keeps the buttons reachable when the height is short.
        Column(Modifier.safeContentPadding().widthIn(max = 800.dp).fillMaxWidth().verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("ВЫ БЫЛИ РАНЕНЫ", color = Color.White, fontSize = (if (small) 24 else 30).sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            // A blank name hides the whole line, including the id; otherwise it reads as name plus
            // bracketed id, e.g. "Name [5]".
            if (s.attacker.isNotBlank()) Text(s.attacker + " [" + s.attackerId + "]", Modifier.fillMaxWidth(), color = Color.White, fontSize = (if (small) 16 else 22).sp, textAlign = TextAlign.Center)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // Equal weights split the row in half. Setting pending disables both buttons, so
                // no second action can be sent until it clears.
                WoundChoice("ЖДАТЬ ПОМОЩИ", "Вызывает врача скорой помощи", "wound-wait", "bg_button_cancel_actual_style", Modifier.weight(1f), s.pending == null) { onAction(1) }
                WoundChoice("В БОЛЬНИЦУ", "Отправляет вас в больницу", "wound-hospital", "bg_button_apply", Modifier.weight(1f), s.pending == null) { onAction(2) }
            }
            // Nothing is drawn when message is null.
            s.message?.let { Text(it, Modifier.testTag("donor-error"), color = Color.LightGray, fontSize = 12.sp) }
        }
    }
}

@Composable
private fun WoundChoice(title: String, description: String, tag: String, background: String, modifier: Modifier, enabled: Boolean, onClick: () -> Unit) {
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Visual03Button(title, onClick, Modifier.fillMaxWidth().testTag(tag), enabled, background)
        // The description appears only when LocalGui106 is true.
        if (LocalGui106.current) Text(description, Modifier.fillMaxWidth().padding(top = 4.dp), color = Color.LightGray, fontSize = 10.sp, textAlign = TextAlign.Center, lineHeight = 15.sp)
    }
}
