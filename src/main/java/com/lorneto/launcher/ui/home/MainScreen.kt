/*
 * Draws the launcher's home screen in Compose, with a backdrop, a top bar of social, news,
 * downloads and settings buttons, two nickname fields, and a bottom row holding the selected
 * server, the cache progress and the play button. All data comes in through one HomeUiState, and
 * every user action leaves through a callback, so the screen keeps no state except focus.
 * BoxWithConstraints measures the space left after system bars and the keyboard, and the sizes
 * below are derived from it. When that space is very short, the screen is treated as having the
 * keyboard open. It then hides the top and bottom rows and shows a check button that ends editing.
 */
package com.lorneto.launcher.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorneto.launcher.core.theme.YankyzzTheme
import com.lorneto.launcher.core.validation.NicknameError
import com.lorneto.launcher.data.model.LauncherSettings
import com.lorneto.launcher.data.model.ServerConnection
import com.lorneto.launcher.data.model.ServerDefinition
import com.lorneto.launcher.data.model.ServerStatus

/**
 * Entry composable for the home screen. onOpenNotifications defaults to a no-op, so callers
 * without a news screen can leave it out, as the preview does.
 */
@Composable
fun MainScreen(
    state: HomeUiState,
    onNicknameChanged: (String) -> Unit,
    onPlay: () -> Unit,
    onOpenDownloads: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenServers: () -> Unit,
    onOpenNotifications: () -> Unit = {}
) {
    val focus = LocalFocusManager.current
    // Makes the animations setting readable by every composable below through LocalHomeMotion,
    // without passing it as a parameter.
    CompositionLocalProvider(LocalHomeMotion provides state.settings.animationsEnabled) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .testTag("launcher-home"),
            contentAlignment = Alignment.TopStart
        ) {
            HomeBackdrop()
            // The safe-drawing and IME paddings are applied before BoxWithConstraints measures.
            // maxWidth and maxHeight are therefore what is left after system bars and the
            // keyboard, which the keyboard heuristic below depends on.
            BoxWithConstraints(modifier = Modifier.fillMaxSize()
                .safeDrawingPadding()
                .imePadding()) {
                // A very short viewport means the keyboard covers most of the screen.
                val keyboardVisible = maxHeight < 240.dp
                // Under 460dp of height the social row, server thumbnail and server name use
                // smaller forms, and the play button gets false as its fourth argument.
                val compactLayout = maxHeight < 460.dp
                // Example: a maxWidth of 800dp gives 52dp of side padding, and 200dp gives 13dp,
                // which is raised to 16dp.
                val horizontalPadding = (maxWidth * 0.065f).coerceIn(16.dp, 88.dp)
                // The final cap keeps the field inside the padded width, and it wins over the
                // 212dp floor. At 800dp wide: 224dp. At 220dp wide: 61.6dp is raised to 212dp,
                // then capped to 220 − 2×16 = 188dp.
                val inputWidth = (maxWidth * 0.28f).coerceIn(212.dp, 380.dp).coerceAtMost(maxWidth - horizontalPadding * 2)
                // Example: 800dp wide gives 184dp, and 700dp gives 161dp, which is raised to
                // 180dp.
                val playWidth = (maxWidth * 0.23f).coerceIn(180.dp, 300.dp)
                // The minimum grows from 48dp to 54dp when fontScale exceeds 1.3, so enlarged text
                // still fits. Example: 400dp of height gives 42dp, raised to 48dp (or 54dp), and
                // 800dp gives 84dp, capped at 74dp.
                val inputHeight = (maxHeight * 0.105f).coerceIn(
                    if (LocalDensity.current.fontScale > 1.3f) 54.dp else 48.dp,
                    74.dp
                )
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = horizontalPadding, vertical = if (keyboardVisible) 4.dp else 8.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // The top bar is dropped while the keyboard is up, so the nickname fields keep
                    // the little height that is left.
                    if (!keyboardVisible) {
                        Row(
                            Modifier.fillMaxWidth().height(48.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            SocialRow(
                                Modifier.weight(1f),
                                compactLayout,
                                state.launcherConfig.support.telegram
                            )
                            HomeNotificationsButton(state.unreadNewsCount, onOpenNotifications)
                            IconButton(
                                onOpenDownloads,
                                Modifier.size(48.dp)
                            ) { Icon(Icons.Outlined.Folder, "Загрузки", tint = Color.White) }
                            SettingsButton(onOpenSettings)
                        }
                    }
                    // weight(1f) gives this row all the height the other rows leave, so the
                    // nickname fields sit vertically centred between the top bar and the bottom
                    // row.
                    Row(
                        Modifier.fillMaxWidth().weight(1f),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The error object is turned into text here. Its display is also switched
                        // off while the keyboard is up.
                        NicknameInputs(
                            nickname = state.nickname,
                            error = state.nicknameError?.let(NicknameError::nicknameMessage),
                            onChange = onNicknameChanged,
                            onDone = { focus.clearFocus() },
                            fieldHeight = inputHeight,
                            modifier = Modifier.width(inputWidth),
                            showError = !keyboardVisible
                        )
                        // Only shown with the keyboard up. Clearing focus ends editing of
                        // whichever nickname field is active.
                        if (keyboardVisible) {
                            IconButton({ focus.clearFocus() }, Modifier.size(48.dp)) {
                                Icon(Icons.Default.Check, "Готово", tint = Color.White)
                            }
                        }
                    }
                    // The server link and play button are hidden while the keyboard is up.
                    if (!keyboardVisible) {
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(16.dp),
                            verticalAlignment = Alignment.Bottom
                        ) {
                            Column(
                                Modifier.weight(1f),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start
                            ) {
                                SelectedServerLink(state, onOpenServers, compactLayout)
                                Text(
                                    "1102 \u00b7 YANKYZZ",
                                    color = Color.White.copy(alpha = 0.6f),
                                    fontSize = 10.sp,
                                    maxLines = 1,
                                    modifier = Modifier.padding(top = 3.dp)
                                )
                            }
                            Column(
                                Modifier.width(playWidth),
                                verticalArrangement = Arrangement.spacedBy(6.dp),
                                horizontalAlignment = Alignment.Start
                            ) {
                                MinimalCacheProgress(state, onOpenDownloads)
                                // Focus is cleared before onPlay, so an active nickname field
                                // stops editing before play is handled.
                                PlayButton(state, { focus.clearFocus(); onPlay() }, Modifier.fillMaxWidth(), !compactLayout)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * No badge is drawn for a count of zero or less. Counts above 99 are shown as "99+": 5 shows "5",
 * and 150 shows "99+".
 */
@Composable
private fun HomeNotificationsButton(unread: Int, onClick: () -> Unit) {
    BadgedBox(
        badge = {
            if (unread > 0) {
                Badge(containerColor = HomeRed, contentColor = Color.White) {
                    Text(
                        text = if (unread > 99) "99+" else unread.toString(),
                        fontSize = 10.sp
                    )
                }
            }
        }
    ) {
        IconButton(onClick, Modifier.size(48.dp)) {
            Icon(
                Icons.Outlined.Info,
                "Новости и уведомления",
                tint = Color.White
            )
        }
    }
}

/**
 * Edits one nickname as two fields. NicknameParts.from splits the incoming string on every
 * recomposition, and each field's change copies only its own part and rejoins with joined(). The
 * parent therefore holds a single string as the only source of truth.
 */
@Composable
private fun NicknameInputs(
    nickname: String,
    error: String?,
    onChange: (String) -> Unit,
    onDone: () -> Unit,
    fieldHeight: Dp,
    modifier: Modifier,
    showError: Boolean
) {
    val value = NicknameParts.from(nickname)
    // Remembered so the same requester stays attached to the second field across recompositions.
    // The first field's Next action uses it to move focus there.
    val lastFocus = remember { FocusRequester() }
    Column(
        modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        NicknamePartInput(
            value = value.first,
            onChange = { onChange(value.copy(first = it).joined()) },
            label = "Имя персонажа",
            placeholder = "Введите имя…",
            height = fieldHeight,
            imeAction = ImeAction.Next,
            onIme = { lastFocus.requestFocus() }
        )
        NicknamePartInput(
            value = value.last,
            onChange = { onChange(value.copy(last = it).joined()) },
            label = "Фамилия персонажа",
            placeholder = "Введите фамилию…",
            height = fieldHeight,
            imeAction = ImeAction.Done,
            onIme = onDone,
            modifier = Modifier.focusRequester(lastFocus)
        )
        // An empty or whitespace-only nickname never shows an error, even when validation reports
        // one, so a fresh screen opens without error text.
        if (showError && nickname.isNotBlank() && error != null) {
            Text(
                error,
                color = Color(0xFFFF9A9A),
                fontSize = 11.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * One styled single-line field with a label for accessibility, a placeholder, word capitalisation
 * and autocorrect turned off.
 */
@Composable
private fun NicknamePartInput(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    placeholder: String,
    height: Dp,
    imeAction: ImeAction,
    onIme: () -> Unit,
    modifier: Modifier = Modifier
) {
    val shape = RoundedCornerShape(9.dp)
    // Each part is cut to its first 24 characters, so pasting 30 characters keeps 24. The limit is
    // per part, not for the joined nickname. Both the Next and Done keyboard actions call onIme,
    // and which key is shown depends on the imeAction passed in.
    BasicTextField(
        value = value,
        onValueChange = { onChange(it.take(24)) },
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .background(Color(0xEE242424), shape)
            .border(1.dp, Color(0xFF8B8B8B), shape)
            .semantics { contentDescription = label },
        textStyle = TextStyle(Color.White, fontSize = 18.sp, fontFamily = LauncherMenuFont),
        singleLine = true,
        cursorBrush = SolidColor(Color.White),
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.Words,
            autoCorrectEnabled = false,
            imeAction = imeAction
        ),
        keyboardActions = KeyboardActions(onNext = { onIme() }, onDone = { onIme() }),
        decorationBox = { inner ->
            Box(
                Modifier.fillMaxSize().padding(horizontal = 16.dp),
                contentAlignment = Alignment.CenterStart
            ) {
                // The placeholder is drawn only while the part is empty, and before inner(), so
                // the cursor and text are drawn over it.
                if (value.isEmpty()) {
                    Text(
                        placeholder,
                        color = Color(0xFFB5B5B5),
                        fontSize = 16.sp,
                        fontFamily = LauncherMenuFont,
                        maxLines = 1
                    )
                }
                inner()
            }
        }
    )
}

/**
 * The whole row is one clickable target, at least 56dp tall, that opens server selection.
 */
@Composable
private fun SelectedServerLink(
    state: HomeUiState,
    onClick: () -> Unit,
    compact: Boolean
) {
    Row(
        Modifier
            .heightIn(min = 56.dp)
            .clickable(onClickLabel = "Выбрать сервер", onClick = onClick)
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With no selected server, no thumbnail is drawn and the name falls back to the prompt
        // text.
        state.selectedServer?.let {
            // The thumbnail is chosen by the selected server's position in the list. If its key is
            // not found, the -1 from indexOfFirst becomes 0, so the first thumbnail is shown.
            val index = state.servers.indexOfFirst { item -> item.key == it.key }.coerceAtLeast(0)
            SceneThumbnail(
                index,
                Modifier.size(if (compact) 40.dp else 52.dp).testTag("home-server-artwork")
            )
        }
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            Text("Сервер", color = Color.White.copy(alpha = 0.65f), fontSize = 12.sp)
            Text(
                state.selectedServer?.name ?: "Выберите сервер",
                color = Color.White,
                fontSize = if (compact) 18.sp else 24.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = LauncherMenuFont,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The player count appears only when the connection is ONLINE, so other statuses show
            // no numbers.
            if (state.server.connection == ServerConnection.ONLINE) {
                Text(
                    "${state.server.players} / ${state.server.maxPlayers}",
                    color = Color.White.copy(alpha = 0.65f),
                    fontSize = 11.sp
                )
            }
        }
        Box(
            Modifier.size(48.dp)
                .background(Color(0x33FFFFFF), RoundedCornerShape(9.dp))
                .border(1.dp, Color(0x40FFFFFF), RoundedCornerShape(9.dp)),
            contentAlignment = Alignment.Center
        ) {
            // The sync icon has no content description. The row's click label already describes
            // the action.
            Icon(Icons.Outlined.Sync, null, tint = Color.White)
        }
    }
}

@Preview
@Composable
private fun ReferenceHomePreview() {
    // Preview data uses an ONLINE status, so the player count line is rendered with default
    // settings.
    val server = ServerDefinition("preview", "YANKYZZ ROLEPLAY", "127.0.0.1", 1521, 1300)
    YankyzzTheme {
        MainScreen(
            state = HomeUiState(
                nickname = "Name_Listov",
                servers = listOf(server),
                selectedServer = server,
                server = ServerStatus(connection = ServerConnection.ONLINE, maxPlayers = 1300),
                settings = LauncherSettings()
            ),
            onNicknameChanged = {},
            onPlay = {},
            onOpenDownloads = {},
            onOpenSettings = {},
            onOpenServers = {}
        )
    }
}
