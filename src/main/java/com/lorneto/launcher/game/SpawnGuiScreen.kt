/*
 * Draws a spawn-location picker: a full-screen background, a grid of choice cards built from the
 * state's choices, a message line and an enter button. SpawnGuiScreen only reads SpawnGuiState and
 * reports user actions through its callbacks: onSelect gets a card id, onEnter fires from the
 * button, and onTimeout gets the revision when a pending wait runs too long. While the state is
 * pending, every card and the button are disabled and a 15-second timer runs. SpawnCard renders
 * one choice with an image chosen by its id, its title, and a check icon when it is the selected
 * one.
 */
package com.lorneto.launcher.game

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeContentPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorneto.launcher.R
import com.lorneto.launcher.core.game.SpawnChoice
import com.lorneto.launcher.core.game.SpawnGuiState
import com.lorneto.launcher.core.theme.GraphiteCard
import com.lorneto.launcher.core.theme.Muted
import com.lorneto.launcher.core.theme.Snow
import com.lorneto.launcher.ui.components.ServerSelectionBlue

import kotlinx.coroutines.delay

@Composable
fun SpawnGuiScreen(state: SpawnGuiState, onSelect: (Int) -> Unit, onEnter: () -> Unit, onTimeout: (Int) -> Unit) {
    // Keyed on both pending and revision, so a change to either cancels the running delay and
    // starts over; onTimeout fires only if pending stays true with the same revision for the full
    // 15 s, and it receives the revision captured when that timer began.
    LaunchedEffect(state.pending, state.revision) { if (state.pending) { delay(15_000); onTimeout(state.revision) } }
    Box(Modifier.fillMaxSize().testTag("spawn-gui")) {
        Image(painterResource(R.drawable.yankyzz_game_loading_background), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        Box(Modifier.fillMaxSize().background(Color(0xB0080B10)))
        BoxWithConstraints(Modifier.fillMaxSize().safeContentPadding().padding(12.dp)) {
            // Example: 5 choices at 600dp width give 3 columns, so chunked yields rows of 3 and 2;
            // compact only shrinks the title font.
            val compact = maxHeight < 400.dp; val columns = if (maxWidth >= 560.dp) 3 else 2
            Column(Modifier.align(Alignment.Center).widthIn(max = 1120.dp).fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Место появления", color = Snow, fontSize = if (compact) 24.sp else 32.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                // Takes all height left after the title and the bottom row, and the card rows
                // share it.
                Column(Modifier.fillMaxWidth().weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // weight with fill=false lets rows split the space without being forced to
                    // fill it, while heightIn keeps each row between 52 and 220dp.
                    state.choices.chunked(columns).forEach { row -> Row(Modifier.fillMaxWidth().weight(1f, false).heightIn(min = 52.dp, max = 220.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Passing !pending as enabled blocks reselection while the server reply is
                        // awaited.
                        row.forEach { c -> SpawnCard(c, c.id == state.selected, !state.pending, Modifier.weight(1f).fillMaxHeight()) { onSelect(c.id) } }
                        // Pads a short last row with empty weighted spacers, e.g. one spacer for a
                        // 2-card row in 3 columns, so its cards keep the same width as full rows.
                        repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
                    } }
                }
                // The button needs both a selection and no pending request; a null message shows
                // as an empty line so the button's position does not change.
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) { Text(state.message ?: "", Modifier.weight(1f), color = Muted, fontSize = 11.sp, maxLines = 2, overflow = TextOverflow.Ellipsis); Button(onEnter, Modifier.widthIn(min = 180.dp, max = 360.dp).heightIn(min = 52.dp), enabled = !state.pending && state.selected != null) { Text(if (state.pending) "ОЖИДАЕМ СЕРВЕР…" else "ПОЯВИТЬСЯ", fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1) } }
            }
        }
    }
}
@Composable private fun SpawnCard(choice: SpawnChoice, chosen: Boolean, enabled: Boolean, modifier: Modifier, onSelect: () -> Unit) {
    // Only ids 0, 1, 2 and 4 have their own drawable; any other id, including 3 and 5, falls
    // through to res_6.
    val image = when(choice.id){0->R.drawable.client_spawn_location_res_0;1->R.drawable.client_spawn_location_res_1;2->R.drawable.client_spawn_location_res_2;4->R.drawable.client_spawn_location_res_4;else->R.drawable.client_spawn_location_res_6}
    val shape = RoundedCornerShape(12.dp)
    // clip comes before background and border so both follow the rounded shape and the click
    // ripple stays inside it; the RadioButton role plus selected semantics expose the chosen state
    // to accessibility services, and the thicker accent border marks the chosen card visually.
    Box(modifier.heightIn(min = 52.dp).testTag("spawn-choice-${choice.id}").clip(shape).background(GraphiteCard).border(if(chosen) 2.dp else 1.dp, if(chosen) ServerSelectionBlue else Color(0xFF607080), shape).clickable(enabled=enabled, role=Role.RadioButton, onClick=onSelect).semantics{selected=chosen}) {
        Image(painterResource(image), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        // Gradient layer is drawn between the image and the title text.
        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color(0x19060B13), Color(0xDD060B13)))))
        Text(choice.title, Modifier.align(Alignment.BottomStart).padding(10.dp), color = Snow, fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.Bold)
        if (chosen) Icon(Icons.Outlined.CheckCircle, null, Modifier.align(Alignment.TopEnd).padding(6.dp).size(20.dp), tint = ServerSelectionBlue)
    }
}
