/*
 * Draws the admin tools panel from an AdminToolsState and reports user choices only through the
 * onAction and onClose callbacks, choosing the body by s.page. The only state held here is
 * confirm, which is set by tapping a template row on page 2 and shows a confirmation dialog below
 * the panel. ApplyTemplate is sent only when that dialog is confirmed. Most buttons are disabled
 * while s.pending is non-null, but refresh and back are disabled only while pending equals 1.
 */
package com.lorneto.launcher.game

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorneto.launcher.core.game.AdminTemplate
import com.lorneto.launcher.core.game.AdminToolsAction
import com.lorneto.launcher.core.game.AdminToolsState
import com.lorneto.launcher.core.game.ClientAdminToolsProtocol

/**
 * Stateless apart from confirm: everything shown comes from s, and every button goes through
 * onAction, except close, which calls onClose.
 */
@Composable
internal fun AdminToolsGuiScreen(
    s: AdminToolsState,
    onAction: (AdminToolsAction) -> Unit,
    onClose: () -> Unit,
) {
    val id = s.playerId
    val templates = s.templates
    // Template awaiting confirmation; reset whenever the player or the template list changes.
    var confirm by remember(id, templates) { mutableStateOf<AdminTemplate?>(null) }
    // BoxWithConstraints supplies maxHeight, which the Column uses as its height cap. The
    // translucent backdrop fills the screen and the panel sits at the bottom.
    BoxWithConstraints(
        Modifier.fillMaxSize().background(Color(0x55000000)).safeContentPadding().padding(12.dp),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // The height cap makes the weighted template lists on pages 2 and 8 scroll inside the
        // panel rather than grow past the screen.
        Column(
            Modifier.widthIn(max = 1120.dp).fillMaxWidth().heightIn(max = maxHeight)
                .background(Color(0xEC252525), RoundedCornerShape(6.dp)).padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // With a player, the title reads nickname and id. For example, nickname N and id 7
                // give "N [7]". Otherwise a fixed heading is shown.
                Text(
                    if (s.playerId != null) "${s.nickname} [${s.playerId}]" else "ИНСТРУМЕНТЫ АДМИНИСТРАТОРА",
                    Modifier.weight(1f),
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                )
                // Refresh sends PlayerButton(1) and is disabled only while pending is 1, so it
                // stays usable while some other action is pending.
                if (s.playerId != null) {
                    Visual03IconButton(
                        "ic_circle_red_update",
                        "Обновить данные игрока",
                        { onAction(AdminToolsAction.PlayerButton(1)) },
                        Modifier.testTag("admin-refresh"),
                        s.pending != 1,
                    )
                }
                Visual03IconButton(
                    "ic_close_rounded",
                    "Закрыть и прекратить наблюдение",
                    onClose,
                    Modifier.testTag("donor-close"),
                )
            }
            // Pages not listed here fall to else, so only the header and any message are shown.
            when (s.page) {
                1 -> {
                    LazyRow(Modifier.fillMaxWidth().testTag("admin-info"), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Keys are the kinds, so s.info must not hold two entries of the same
                        // kind; Compose rejects duplicate lazy keys.
                        items(s.info, key = { it.kind }) { i ->
                            Column(Modifier.width(82.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                                // Kinds without a mapped icon still show their text.
                                adminInfoIcon(i.kind)?.let { Visual03Image(it, modifier = Modifier.size(18.dp)) }
                                Spacer(Modifier.height(1.dp))
                                Text(i.title, color = Color.White, fontSize = 9.sp, maxLines = 3, overflow = TextOverflow.Ellipsis, textAlign = androidx.compose.ui.text.style.TextAlign.Center)
                            }
                        }
                    }
                    LazyRow(Modifier.fillMaxWidth().testTag("admin-actions"), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Button 1 (refresh) lives in the header.
                        items(ClientAdminToolsProtocol.playerButtons.entries.filter { it.key != 1 }, key = { it.key }) { entry ->
                            val icon = adminActionIcon(entry.key)
                            // Ids with no icon in adminActionIcon, such as 8 or 10, fall back to a
                            // text button with the same label and action.
                            if (icon != null) {
                                Visual03IconButton(icon, entry.value, { onAction(AdminToolsAction.PlayerButton(entry.key)) }, Modifier, s.pending == null)
                            } else {
                                Visual03Button(entry.value, { onAction(AdminToolsAction.PlayerButton(entry.key)) }, Modifier, s.pending == null)
                            }
                        }
                    }
                }
                2 -> {
                    Text(s.title, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    // weight(1f) gives the list the panel height left after the title and the back
                    // button. Template ids must be unique because they are the keys.
                    LazyColumn(Modifier.fillMaxWidth().weight(1f).testTag("admin-templates"), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        items(s.templates, key = { it.id }) { tpl ->
                            Row(Modifier.fillMaxWidth().height(33.dp).clickable(enabled = s.pending == null) { confirm = tpl }.padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                                Visual03Image("ic_check_correct", modifier = Modifier.size(9.dp))
                                Spacer(Modifier.width(8.dp))
                                // The label is the reason, plus " · time" when time is non-null.
                                // For example, reason R and time 1h give "R · 1h", and a null time
                                // gives just "R".
                                Text("${tpl.reason}${tpl.time?.let { " · $it" }.orEmpty()}", color = Color.White, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                            }
                        }
                    }
                    // Back sends the same PlayerButton(1) as refresh and has the same pending != 1
                    // gate.
                    Visual03Button(
                        "К игроку",
                        { onAction(AdminToolsAction.PlayerButton(1)) },
                        Modifier.testTag("admin-back"),
                        s.pending != 1,
                        "bg_button_cancel_actual_style",
                    )
                }
                // Long reports are cut at eight lines, with no ellipsis set.
                3 -> Text(s.report, color = Color.White, fontSize = 13.sp, maxLines = 8)
                6 -> {
                    // Sends Templates and is disabled while anything is pending; the text below is
                    // shown whatever the state.
                    Visual03Button(
                        "Просмотреть шаблоны",
                        { onAction(AdminToolsAction.Templates) },
                        Modifier.testTag("admin-view-templates"),
                        s.pending == null,
                    )
                    Text("Создание шаблонов пока недоступно.", color = Color.LightGray, fontSize = 12.sp)
                }
                8 -> {
                    // Read-only template list: rows are not selectable here.
                    LazyColumn(Modifier.fillMaxWidth().weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Same row content and format as page 2, with no click handler, so confirm
                        // cannot be set from this page.
                        items(s.templates, key = { it.id }) { tpl ->
                            Row(Modifier.fillMaxWidth().height(33.dp).padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                                Visual03Image("ic_check_correct", modifier = Modifier.size(9.dp))
                                Spacer(Modifier.width(8.dp))
                                Text("${tpl.reason}${tpl.time?.let { " · $it" }.orEmpty()}", color = Color.White, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                            }
                        }
                    }
                }
                else -> {}
            }
            // The message appears under every page's body, including pages that draw no body.
            s.message?.let { Text(it, Modifier.testTag("donor-error"), color = Color(0xFFFFCCB9), fontSize = 11.sp, maxLines = 3) }
        }
    }
    // The dialog is composed only while confirm holds a template. The remember keys on confirm
    // clear it when the player or the template list changes.
    confirm?.let { tpl ->
        val act = s.playerId?.let { AdminToolsAction.ApplyTemplate(tpl.id, it) }
        // act is null without a player. The Boolean argument is true only when act exists and
        // ClientAdminToolsProtocol.prepare(s, act) does not throw; this check runs again on each
        // recomposition and its result is discarded. The first lambda only clears confirm, and the
        // second clears it and then sends act.
        DonorConfirmation(s.title, "${s.nickname} [${s.playerId}]\n${tpl.reason}${tpl.time?.let { " · $it" }.orEmpty()}", act != null && runCatching { ClientAdminToolsProtocol.prepare(s, act) }.isSuccess, { confirm = null }, { confirm = null; act?.let(onAction) })
    }
}

/**
 * Maps info kinds 1 to 8 to icon names; any other kind gives null, so only its title is shown.
 */
private fun adminInfoIcon(kind: Int): String? = when (kind) {
    1 -> "ic_player_info_level"
    2 -> "ic_player_info_hp"
    3 -> "ic_player_info_armor"
    4 -> "ic_player_info_speed"
    5 -> "ic_player_info_ping"
    6 -> "ic_player_info_money"
    7 -> "ic_player_info_transport"
    8 -> "ic_player_info_transport_strength"
    else -> null
}

/**
 * Maps player button ids to icon names. Ids 1, 8, 10 and any other unlisted id give null, which
 * makes the caller draw a text button; id 1 is filtered out before this is called.
 */
private fun adminActionIcon(id: Int): String? = when (id) {
    2 -> "ic_single_arrow_left"
    3 -> "ic_kick"
    4 -> "ic_mute"
    5 -> "ic_jail"
    6 -> "ic_warn"
    7 -> "ic_slap"
    9 -> "ic_single_arrow_right"
    11 -> "ic_player_info_create_form"
    else -> null
}
