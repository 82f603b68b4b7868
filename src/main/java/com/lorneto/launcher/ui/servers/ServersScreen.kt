/*
 * Shows a full-screen server picker over a darkened wallpaper. The servers are laid out as a paged
 * grid of cards, and the user can select one, refresh the list, go back or confirm. HomeUiState
 * supplies the server list, the live statuses, the current selection, the refresh flag and any
 * config error. User actions leave only through the callbacks. ServersScreen sizes the grid from
 * the space it is given, slices the list into pages and rows, and hands each server to ServerItem,
 * which picks its own compact layout from its real height. The only local state is the page index,
 * which goes back to the first page whenever the list or the page size changes.
 */
package com.lorneto.launcher.ui.servers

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
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorneto.launcher.R
import com.lorneto.launcher.core.theme.Graphite
import com.lorneto.launcher.core.theme.Muted
import com.lorneto.launcher.core.theme.Snow
import com.lorneto.launcher.data.model.ServerConnection
import com.lorneto.launcher.data.model.ServerDefinition
import com.lorneto.launcher.data.model.ServerStatus
import com.lorneto.launcher.ui.components.PageControls
import com.lorneto.launcher.ui.components.ServerArtwork
import com.lorneto.launcher.ui.components.ServerEmblem
import com.lorneto.launcher.ui.components.ServerSelectionBlue
import com.lorneto.launcher.ui.home.HomeUiState

/**
 * Passing null for onBack or onDone hides that button. onVisible receives the keys of the servers
 * on the current page each time that slice changes.
 */
@Composable
fun ServersScreen(
    state: HomeUiState,
    onSelect: (String) -> Unit,
    onRefresh: () -> Unit,
    onVisible: (List<String>) -> Unit = {},
    onBack: (() -> Unit)? = null,
    onDone: (() -> Unit)? = null,
) {
    // Both bitmaps are loaded once here and passed to every card, so each ServerItem does not load
    // its own copy.
    val artwork = ImageBitmap.imageResource(R.drawable.yankyzz_server_artwork)
    val logo = ImageBitmap.imageResource(R.drawable.yankyzz_server_logo)
    Box(Modifier.fillMaxSize()) {
        Image(
            painterResource(R.drawable.yankyzz_game_loading_background),
            null,
            Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        // Darken the wallpaper toward the bottom.
        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color(0x18070B10), Color(0x96070B10)))))
        BoxWithConstraints(
            Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .padding(12.dp),
        ) {
            // On a short screen (under 400dp of height after insets and padding) the title shrinks
            // from 34sp to 22sp so the header still fits.
            val compact = maxHeight < 400.dp
            Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(
                    Modifier.fillMaxWidth().heightIn(min = 48.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    onBack?.let {
                        IconButton(
                            onClick = it,
                            modifier = Modifier
                                .size(48.dp)
                                .background(Color(0xD0080D13), RoundedCornerShape(10.dp))
                                .border(1.dp, Color(0x804E5D6D), RoundedCornerShape(10.dp)),
                            content = { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Назад") },
                        )
                    }
                    Text(
                        "ВЫБОР СЕРВЕРА", Modifier.weight(1f), color = Snow,
                        fontSize = if (compact) 22.sp else 34.sp,
                        fontStyle = FontStyle.Italic, fontWeight = FontWeight.Black,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    // The button is disabled while isRefreshingServers is true, so onRefresh
                    // cannot be fired again during a refresh that is already running.
                    IconButton(onClick = onRefresh, Modifier.size(48.dp), enabled = !state.isRefreshingServers) {
                        Icon(Icons.Outlined.Refresh, "Обновить серверы")
                    }
                }
                // A config error, when present, takes one ellipsized line above the grid and
                // pushes the grid down.
                state.configError?.let { Text(it, color = Muted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                BoxWithConstraints(Modifier.fillMaxWidth().weight(1f)) {
                    // Grid shape depends on the space left for the list.
                    val wideSplit = maxWidth >= 760.dp && maxHeight >= 280.dp
                    // Worked example: a 600x200dp area is not wideSplit, so it gets 3 columns and
                    // 1 row, giving rowCounts [3] and 3 servers per page. An 800x300dp area is
                    // wideSplit and gets [3, 4], which is 7 per page.
                    val columnCount = if (maxWidth >= 520.dp) 3 else 2
                    val rowCount = if (maxHeight >= 220.dp) 2 else 1
                    val rowCounts = if (wideSplit) listOf(3, 4) else List(rowCount) { columnCount }
                    val serversPerPage = rowCounts.sum()
                    // This is ceiling division. With 8 servers at 7 per page, (8+6)/7 gives 2
                    // pages. With no servers the result is 0, which is raised to 1, so the page
                    // controls stay hidden and page 0 shows the empty message.
                    val pageCount = ((state.servers.size + serversPerPage - 1) / serversPerPage).coerceAtLeast(1)
                    // Keying on the list and the page size resets the page to 0 when either
                    // changes, so a stale index cannot point past the last page after a refresh or
                    // a resize.
                    var page by remember(state.servers, serversPerPage) { mutableIntStateOf(0) }
                    val visible = state.servers.drop(page * serversPerPage).take(serversPerPage)
                    // The effect is keyed on the visible slice, so it runs on first composition
                    // and again only when the servers on screen change, such as after a page turn
                    // or a list update.
                    LaunchedEffect(visible) { onVisible(visible.map { it.key }) }

                    // Each row gets its starting offset into the page. For example, [3, 4] folds
                    // to [0, 3, 7], and dropping the last entry leaves [0, 3].
                    val rowOffsets = rowCounts.runningFold(0) { sum, count -> sum + count }.dropLast(1)
                    // Rows that get no servers are removed. For example, 2 visible servers with
                    // rowCounts [3, 4] give a single row of 2, and the spacers below keep those
                    // two cards at one-third width.
                    val rows = rowOffsets.mapIndexed { index, offset -> visible.drop(offset).take(rowCounts[index]) }
                        .filter { it.isNotEmpty() }
                    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Column(Modifier.fillMaxWidth().weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            if (visible.isEmpty()) Text("Список серверов пуст. Нажмите обновление.", color = Snow)
                            // Each row takes an equal share of the height, capped at 210dp in the
                            // wide split or 164dp otherwise, so a half-empty page does not stretch
                            // its cards.
                            rows.forEachIndexed { rowIndex, rowServers ->
                                Row(
                                    Modifier.fillMaxWidth().weight(1f).heightIn(max = if (wideSplit) 210.dp else 164.dp),
                                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                                    verticalAlignment = Alignment.Top,
                                ) {
                                    rowServers.forEach { server ->
                                        val selected = state.selectedServer?.key == server.key
                                        // A server with no live status yet gets a default
                                        // ServerStatus that carries only its configured
                                        // maxPlayers, so the card can still render.
                                        val liveStatus = state.serverStatuses[server.key]
                                            ?: ServerStatus(maxPlayers = server.maxPlayers)
                                        // The index comes from the full list, not the page, so a
                                        // server keeps the same artwork index on any page. indexOf
                                        // returns the first equal entry.
                                        val itemIndex = state.servers.indexOf(server)
                                        ServerItem(server, selected, liveStatus, itemIndex, artwork, logo, Modifier.weight(1f).fillMaxHeight()) { onSelect(server.key) }
                                    }
                                    // Fill empty slots so cards in a short row keep the same width.
                                    repeat(rowCounts[rowIndex] - rowServers.size) { Spacer(Modifier.weight(1f)) }
                                }
                            }
                        }
                        Row(
                            Modifier.fillMaxWidth().heightIn(min = 48.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Page controls appear only when there is more than one page. Their
                            // lambdas change page directly, which recomputes the visible slice and
                            // fires onVisible again.
                            if (pageCount > 1) {
                                Box(Modifier.weight(1f)) {
                                    PageControls(
                                        page,
                                        pageCount,
                                        { page-- },
                                        { page++ },
                                        "Серверов: ${state.servers.size}",
                                    )
                                }
                            } else {
                                Text("Серверов: ${state.servers.size}", Modifier.weight(1f), color = Snow, fontSize = 12.sp)
                            }
                            onDone?.let {
                                // Done is enabled only when a server is selected and that server
                                // is enabled.
                                Button(
                                    onClick = it,
                                    enabled = state.selectedServer?.enabled == true,
                                    modifier = Modifier.widthIn(min = 140.dp, max = 240.dp).heightIn(min = 48.dp),
                                    contentPadding = PaddingValues(horizontal = 20.dp),
                                ) { Text("Готово") }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one server card: artwork under two darkening gradients, then the name, a status line and,
 * when there is room, the address. A disabled server is drawn at half opacity and ignores clicks.
 * Selection shows as a thicker blue border, a check icon in the full layout, and the selected
 * semantics flag, with the card exposed as a radio button. Below 130dp of height the card drops
 * the emblem row and uses smaller padding and text.
 */
@Composable
private fun ServerItem(
    server: ServerDefinition,
    selected: Boolean,
    status: ServerStatus,
    artworkIndex: Int,
    artwork: ImageBitmap,
    logo: ImageBitmap,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(12.dp)
    BoxWithConstraints(
        modifier
            .testTag("server-card-${server.key}")
            .heightIn(min = 72.dp)
            .alpha(if (server.enabled) 1f else .5f)
            .clip(shape)
            .background(Graphite)
            .border(if (selected) 2.5.dp else 1.dp, if (selected) ServerSelectionBlue else Color(0xCC6A7383), shape)
            .clickable(
                enabled = server.enabled,
                onClickLabel = "Выбрать сервер",
                role = Role.RadioButton,
                onClick = onClick,
            )
            .semantics { this.selected = selected },
    ) {
        // Compact layout is chosen by the card's real height.
        val compact = maxHeight < 130.dp
        // The user's font scale is read here because the address line is skipped when large text
        // would crowd the card.
        val fontScale = LocalDensity.current.fontScale
        ServerArtwork(artworkIndex, artwork, Modifier.fillMaxSize())
        // The left-to-right gradient darkens the side where the text sits, and the next layer
        // darkens the bottom, so white text stays readable over any artwork.
        Box(Modifier.fillMaxSize().background(Brush.horizontalGradient(listOf(Color(0xCB060B13), Color(0x19060B13)))))
        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color.Transparent, Color(0x90060B13)))))
        Column(
            Modifier.fillMaxSize().padding(if (compact) 8.dp else 14.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            // The emblem and check-icon row appears only in the full layout, so in compact cards
            // the selection shows only through the border.
            if (!compact) Row(
                Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
            ) {
                ServerEmblem(logo, Modifier.size(48.dp))
                Spacer(Modifier.weight(1f))
                if (selected) Icon(Icons.Outlined.CheckCircle, "Выбранный сервер", Modifier.size(20.dp), tint = ServerSelectionBlue)
            }
            // This weighted spacer pushes the name and status to the bottom of the card.
            Spacer(Modifier.weight(1f))
            Text(
                server.name, color = Snow, fontSize = if (compact) 14.sp else 20.sp,
                fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // The first matching case wins. A disabled server always reads as off, whatever its
            // status. Otherwise an ONLINE status shows the count, for example "12 / 100", CHECKING
            // shows a loading text, and any other status shows that the online count is
            // unavailable.
            Text(
                when {
                    !server.enabled -> "ОТКЛЮЧЁН"
                    status.connection == ServerConnection.ONLINE -> "${status.players} / ${status.maxPlayers}"
                    status.connection == ServerConnection.CHECKING -> "Получаем онлайн…"
                    else -> "Онлайн недоступен"
                },
                color = Snow, fontSize = if (compact) 12.sp else 17.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // The address needs a tall card and modest text. For example, a 160dp card never shows
            // it, and neither does a 200dp card at font scale 1.3.
            if (!compact && this@BoxWithConstraints.maxHeight >= 170.dp && fontScale <= 1.2f) {
                Text(server.address, color = Muted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}
