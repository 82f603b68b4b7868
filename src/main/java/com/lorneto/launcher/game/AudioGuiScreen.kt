/*
 * Renders a modal audio menu from one AudioMenuState snapshot and turns each user choice into a
 * callback. Tab switches go to onTab with the tab index, the close icon goes to onClose, and every
 * other command goes to onAction as an integer code. The screen keeps no state of its own: it
 * reads tab, pending, playing, entries, mask, page and message, and it redraws when the caller
 * passes a new state. While state.pending is non-null, the tabs and all onAction buttons are
 * disabled, so the caller is expected to set pending when it handles an action and clear it once
 * that action completes. The close icon is given no pending check.
 */
package com.lorneto.launcher.game

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeContentPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorneto.launcher.core.game.AudioMenuState

@Composable
fun AudioGuiScreen(
    state: AudioMenuState,
    onAction: (Int) -> Unit,
    onTab: (Int) -> Unit,
    onClose: () -> Unit
) {
    // The background is applied before safeContentPadding, so the translucent dim also covers the
    // system-bar and cutout insets, while the content itself stays inside them.
    Box(Modifier.fillMaxSize().background(Color(0x66000000)).safeContentPadding().padding(12.dp), contentAlignment = Alignment.Center) {
        // The width is capped at 740dp so the menu stays a centred column on wide screens, and
        // fillMaxSize gives the weighted panel below a bounded height to fill.
        Column(Modifier.widthIn(max = 740.dp).fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The tab index is the position in this list, so 0 is the radio stations tab and 1
                // is the library tab. Reordering the list changes both the index sent to onTab and
                // which tab state.tab highlights.
                listOf("РАДИОСТАНЦИИ", "БИБЛИОТЕКА").forEachIndexed { index, label ->
                    Visual03Button(
                        label = label,
                        onClick = { onTab(index) },
                        modifier = Modifier.weight(1f).testTag("audio-tab-$index"),
                        enabled = state.pending == null,
                        background = if (state.tab == index) "bg_rectangle_orange_hgr_cr5" else "bg_rectangle_black73_47_cr10",
                        selected = state.tab == index,
                        role = Role.Tab
                    )
                }
                Visual03IconButton("ic_close_single", "Закрыть музыку", onClose, Modifier.testTag("donor-close"))
            }
            // weight(1f) gives this panel all the height left after the tab row, which in turn
            // lets the LazyColumn inside take the remaining height with its own weight.
            Visual03Panel("bg_rectangle_black73_47_crb10", Modifier.weight(1f).fillMaxWidth()) {
                Column(Modifier.fillMaxSize().padding(10.dp), verticalArrangement = Arrangement.spacedBy(7.dp), horizontalAlignment = Alignment.Start) {
                    Text("Нажмите на запись для прослушивания", color = Color.White, fontSize = 12.sp)
                    Box(Modifier.fillMaxWidth().height(1.dp).background(Color(0xFFFF6318)))
                    // The now-playing banner appears only when state.playing has non-whitespace
                    // text, so an empty or blank string hides it.
                    if (state.playing.isNotBlank()) {
                        Visual03Panel("bg_rectangle_orange_hgr_cr5", Modifier.fillMaxWidth().heightIn(min = 48.dp)) {
                            Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                Text(state.playing, Modifier.weight(1f), color = Color.White, fontSize = 12.sp)
                                Visual03Image("ic_audio_exp", null, Modifier.size(28.dp))
                            }
                        }
                    }
                    LazyColumn(Modifier.fillMaxWidth().weight(1f).testTag("audio-tracks"), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Rows are keyed by entry.slot, so each slot must be unique within
                        // entries; a repeated key makes LazyColumn throw when it lays out the
                        // list.
                        items(state.entries, key = { it.slot }) { entry ->
                            Visual03Panel("bg_rectangle_black73_47_cr10", Modifier.fillMaxWidth()) {
                                Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    Text(entry.title, Modifier.weight(1f), color = Color.White, fontSize = 12.sp, maxLines = 2)
                                    // The playing marker is matched by title rather than by slot,
                                    // so two entries with the same title both show the icon and
                                    // both have their play buttons marked as selected.
                                    if (entry.title == state.playing) Visual03Image("ic_audio_exp", null, Modifier.size(24.dp))
                                    // Play requests are sent as the raw slot (0..3), which the
                                    // protocol accepts beside the fixed codes 5, 6, 7 and 9. While
                                    // a request is pending, every button on the screen is disabled
                                    // so that no second action can be sent.
                                    Visual03Button("Слушать", { onAction(entry.slot) }, Modifier.width(108.dp).testTag("audio-play-${entry.slot}"), state.pending == null, "bg_rectangle_orange_hgr_cr5", entry.title == state.playing)
                                }
                            }
                        }
                        // The placeholder is added as an extra lazy item, so it appears inside the
                        // scrolling list area in place of the missing rows.
                        if (state.entries.isEmpty()) {
                            item {
                                Text("Пустая страница", Modifier.fillMaxWidth().padding(16.dp), color = Color.White, textAlign = TextAlign.Center)
                            }
                        }
                    }
                    // state.mask bits: 1 = next page, 2 = previous page, 4 = albums
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        // For example, a mask of 5 (binary 101) shows the albums button and
                        // enables the next arrow, but leaves the previous arrow disabled.
                        if ((state.mask and 4) != 0) {
                            Visual03Button("Альбомы", { onAction(7) }, Modifier.testTag("audio-albums"), state.pending == null, "bg_rectangle_black73_47_cr10")
                        }
                        // The previous arrow reuses the next arrow's icon and is turned 180
                        // degrees through graphicsLayer; the fixed 48dp box reserves its slot so
                        // the row does not shift.
                        Box(Modifier.size(48.dp), contentAlignment = Alignment.TopStart) {
                            Visual03IconButton("ic_arrow_in_rectangle", "Предыдущая страница", { onAction(6) }, Modifier.testTag("audio-prev").graphicsLayer { rotationZ = 180f }, enabled = state.pending == null && (state.mask and 2) != 0)
                        }
                        // The page number is shown exactly as the state supplies it, with no
                        // offset added.
                        Text(state.page.toString(), color = Color.White, fontSize = 13.sp)
                        Visual03IconButton("ic_arrow_in_rectangle", "Следующая страница", { onAction(5) }, Modifier.testTag("audio-next"), enabled = state.pending == null && (state.mask and 1) != 0)
                        Spacer(Modifier.weight(1f))
                        // The stop button (code 9) is always shown and ignores the mask. Like the
                        // other action buttons, it is disabled only while a request is pending.
                        Visual03Button("Остановить", { onAction(9) }, Modifier.testTag("audio-stop"), state.pending == null, "bg_rectangle_orange_hgr_cr5")
                    }
                    // The error line appears only when state.message is non-null, and it is cut
                    // off after two lines.
                    state.message?.let { Text(it, color = Color(0xFFFFADAD), fontSize = 11.sp, maxLines = 2) }
                }
            }
        }
    }
}
