/*
 * Home-screen cards that draw a HomeUiState and report taps through callbacks, keeping no state of
 * their own. ServerCard turns the selected server's connection into a status dot, a player count
 * and an ONLINE/OFFLINE badge. NicknameField shows the caller's nickname with any NicknameError
 * text. FileCheckBar and MinimalCacheProgress both build a progress fraction from the download
 * state first and the file-check counters second. Each card hides itself by returning early when
 * there is nothing to show. nicknameMessage supplies the error wording that NicknameField uses for
 * both its visible label and its accessibility error.
 */
package com.lorneto.launcher.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.error
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorneto.launcher.core.validation.NicknameError
import com.lorneto.launcher.core.validation.NicknameValidator
import com.lorneto.launcher.data.download.DownloadState
import com.lorneto.launcher.data.download.FileCheckState
import com.lorneto.launcher.data.model.ServerConnection
import com.lorneto.launcher.ui.components.InlineInput

/**
 * Whole card is one click target that opens the server list. compact shrinks the thumbnail and
 * title and drops the version text and the status badge.
 */
@Composable
fun ServerCard(
    state: HomeUiState,
    onOpenServers: () -> Unit,
    compact: Boolean
) {
    val online = state.server.connection == ServerConnection.ONLINE
    // A refresh counts as checking even when the last known connection is ONLINE, so online and
    // checking can both be true. The dot tint then favours online, while the count text and the
    // badge favour checking.
    val checking = state.isRefreshing || state.server.connection == ServerConnection.CHECKING
    // Tint precedence is online, then checking, then offline. A refresh over an ONLINE server
    // keeps the online tint.
    val tint = if (online) Color(0xFF2FE16E) else if (checking) HomeMuted else HomeRed
    // "0.0" means the manifest carries no real client version
    val version = state.manifest.clientVersion.takeUnless { it == "0.0" }.orEmpty().ifBlank { "—" }
    // checking is tested first, so during a refresh the fetching message replaces the player count
    // even if the server is online.
    val count = when {
        checking -> "Получаем онлайн…"
        online -> "${state.server.players} / ${state.server.maxPlayers}"
        else -> "Онлайн недоступен"
    }
    GlassCard(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClickLabel = "Выбрать сервер", onClick = onOpenServers)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Artwork appears only once a server is selected; otherwise the row holds just the
            // text column and the chevron.
            if (state.selectedServer != null) {
                // indexOfFirst returns -1 when the selected key is missing from servers.
                // coerceAtLeast turns that into 0, so the first scene is drawn instead of a
                // negative index.
                SceneThumbnail(
                    index = state.servers.indexOfFirst { it.key == state.selectedServer.key }.coerceAtLeast(0),
                    modifier = Modifier
                        .size(
                            width = if (compact) 60.dp else 102.dp,
                            height = if (compact) 48.dp else 66.dp
                        )
                        .testTag("home-server-artwork")
                )
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Falls back to a pick-a-server prompt when nothing is selected; long names are
                // cut to one line with an ellipsis.
                Text(
                    text = state.selectedServer?.name ?: "Выберите сервер",
                    color = Color.White,
                    fontSize = if (compact) 16.sp else 23.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(7.dp)
                ) {
                    Box(
                        modifier = Modifier
                            .size(8.dp)
                            .background(tint, RoundedCornerShape(50))
                    )
                    Text(
                        text = count,
                        color = HomeMuted,
                        fontSize = 12.sp,
                        maxLines = 1
                    )
                    // The version is shown only in the wide layout.
                    if (!compact) {
                        Text(
                            text = "│  Версия: $version",
                            color = HomeMuted,
                            fontSize = 12.sp,
                            maxLines = 1
                        )
                    }
                }
            }
            Column(
                horizontalAlignment = Alignment.End
            ) {
                Icon(Icons.Outlined.ChevronRight, null, Modifier.size(22.dp), Color.White)
                if (!compact) {
                    Box(
                        modifier = Modifier
                            .background(Color(if (online) 0xFF005E31 else 0xFF272B30), RoundedCornerShape(9.dp))
                            .padding(horizontal = 7.dp, vertical = 4.dp)
                    ) {
                        // While checking, the spinner replaces the ONLINE/OFFLINE text whatever
                        // the connection value is.
                        if (checking) {
                            CircularProgressIndicator(Modifier.size(15.dp), color = HomeMuted, strokeWidth = 2.dp)
                        } else {
                            Text(
                                text = if (online) "ONLINE" else "OFFLINE",
                                color = Color.White,
                                fontSize = 11.sp
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Stateless: the caller owns nickname and error, gets every edit through onChange and gets the
 * keyboard done action through onDone. While an error is present its message replaces the label
 * text, in HomeRed.
 */
@Composable
fun NicknameField(
    nickname: String,
    error: NicknameError?,
    onChange: (String) -> Unit,
    onDone: () -> Unit,
    modifier: Modifier = Modifier
) {
    GlassCard(modifier = modifier.fillMaxWidth()) {
        Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.Person, null, Modifier.size(16.dp), HomeMuted)
            Text(
                text = error?.nicknameMessage() ?: "Ваш никнейм",
                color = if (error == null) HomeMuted else HomeRed,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        InlineInput(
            value = nickname,
            onValueChange = onChange,
            placeholder = "Игровой ник Name_Surname",
            limit = NicknameValidator.MAX_LENGTH,
            label = "Name_Surname",
            modifier = Modifier.semantics { if (error != null) this.error(error.nicknameMessage()) },
            onDone = onDone
        )
    }
}

/**
 * The bar shows progress and counts for cache loading, file checking and downloads, and opens the
 * downloads screen on tap.
 */
@Composable
fun FileCheckBar(
    state: HomeUiState,
    onOpenDownloads: () -> Unit
) {
    val visible = state.cacheLoading ||
        state.fileCheckState is FileCheckState.Checking ||
        state.downloadState is DownloadState.Checking ||
        state.downloadState is DownloadState.Downloading ||
        state.downloadState is DownloadState.Verifying ||
        state.downloadState is DownloadState.Paused
    // Nothing is emitted unless work is in progress. Because of this return, the Failed, Cancelled
    // and filesReady titles below appear only while another visible condition holds, such as
    // cacheLoading.
    if (!visible) return
    // Only the four in-progress download states carry transfer progress; every other state yields
    // null.
    val transfer = when (val download = state.downloadState) {
        is DownloadState.Checking -> download.progress
        is DownloadState.Downloading -> download.progress
        is DownloadState.Verifying -> download.progress
        is DownloadState.Paused -> download.progress
        else -> null
    }
    val check = state.fileCheckState as? FileCheckState.Checking
    val summary = (state.fileCheckState as? FileCheckState.Completed)?.summary
    // Download progress wins over the file-check ratio. The ratio is used only when total > 0,
    // which avoids dividing by zero. For example, 30 checked of 120 gives 0.25. With neither
    // source available, fraction stays null.
    val fraction = transfer?.fraction ?: check?.takeIf { it.total > 0 }?.let { it.checked.toFloat() / it.total }
    // Branches are tried in order and the first match wins, so an error in either state outranks
    // pause, cancel or progress titles.
    val title = when {
        state.downloadState is DownloadState.Failed || state.fileCheckState is FileCheckState.Failed -> "Ошибка загрузки / проверки"
        state.downloadState is DownloadState.Paused -> "Загрузка приостановлена"
        state.downloadState is DownloadState.Cancelled -> "Загрузка отменена"
        state.downloadState is DownloadState.Downloading -> "Загрузка файлов…"
        state.downloadState is DownloadState.Verifying || check != null -> "Проверка файлов…"
        // An unconfirmed remote cache is reported before any checksum warnings; a missing summary
        // counts as zero warnings.
        state.filesReady && !state.remoteCacheConfirmed -> "Кеш проверен · офлайн-список"
        state.filesReady && (summary?.checksumWarnings ?: 0) > 0 -> "Кэш готов с предупреждениями"
        state.filesReady -> "Файлы проверены"
        else -> "Проверка файлов"
    }
    // Counters come from the file check first, then the transfer, then the completed summary, else
    // "0". This order differs from fraction, which prefers the transfer.
    val count = check?.let { "${it.checked}/${it.total}" }
        ?: transfer?.let { "${it.processedFiles}/${it.totalFiles}" }
        ?: summary?.let { "${it.checked}/${it.total}" }
        ?: "0"
    // The percent is truncated, not rounded: 0.257 becomes 25, shown as "25%". Without a fraction,
    // a status word is picked from readiness, cache plan and manifest contents.
    val detail = fraction?.let { "${(it * 100).toInt()}%" }
        ?: if (state.filesReady) "готово"
        else if (state.cachePlan != null) "кеш"
        else if (state.manifest.files.isEmpty()) "скоро"
        else "открыть"
    GlassCard(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clickable(onClick = onOpenDownloads)
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.Download, null, Modifier.size(26.dp), Color.White)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(title, color = Color.White, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // A null fraction draws an empty track rather than an indeterminate animation,
                    // and out-of-range values are clamped to 0..1.
                    LinearProgressIndicator(
                        progress = { fraction?.coerceIn(0f, 1f) ?: 0f },
                        modifier = Modifier
                            .weight(1f)
                            .height(2.dp),
                        color = HomeRed,
                        trackColor = Color(0xFF252D32)
                    )
                    Text("$count · $detail", color = HomeMuted, fontSize = 11.sp, maxLines = 1)
                }
            }
        }
    }
}

/**
 * A slimmer strip than FileCheckBar with the same tap target. Unlike FileCheckBar, it also stays
 * visible after a failure so the user can open the downloads screen.
 */
@Composable
fun MinimalCacheProgress(
    state: HomeUiState,
    onOpenDownloads: () -> Unit
) {
    val transfer = when (val download = state.downloadState) {
        is DownloadState.Checking -> download.progress
        is DownloadState.Downloading -> download.progress
        is DownloadState.Verifying -> download.progress
        is DownloadState.Paused -> download.progress
        else -> null
    }
    val check = state.fileCheckState as? FileCheckState.Checking
    // A cache error counts as a failure only when no cache plan exists.
    val failed = state.downloadState is DownloadState.Failed ||
        state.fileCheckState is FileCheckState.Failed ||
        (state.cacheError != null && state.cachePlan == null)
    // Returns without drawing anything when there is no loading, no check, no active transfer and
    // no failure.
    if (!state.cacheLoading && check == null && transfer == null && !failed) return

    val title = when {
        failed -> "Открыть загрузки"
        state.downloadState is DownloadState.Paused -> "Загрузка приостановлена"
        state.downloadState is DownloadState.Downloading -> "Загрузка файлов…"
        else -> "Проверка файлов…"
    }
    // Same derivation as in FileCheckBar: transfer fraction first, then checked/total when total >
    // 0.
    val progress = transfer?.fraction ?: check?.takeIf { it.total > 0 }?.let {
        it.checked.toFloat() / it.total
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clickable(onClick = onOpenDownloads)
            .padding(vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        Text(
            title,
            color = Color.White,
            fontSize = 11.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // With a known fraction the bar is determinate. Otherwise the overload without progress
        // draws Material3's indeterminate animation, so failures and unknown totals still show
        // movement.
        if (progress != null) {
            LinearProgressIndicator(
                progress = { progress.coerceIn(0f, 1f) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(2.dp),
                color = HomeRed,
                trackColor = Color(0x60FFFFFF)
            )
        } else {
            LinearProgressIndicator(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(2.dp),
                color = HomeRed,
                trackColor = Color(0x60FFFFFF)
            )
        }
    }
}

/**
 * Maps each of the three NicknameError constants to user-facing text; the when covers each
 * constant, so no else branch is needed.
 */
fun NicknameError.nicknameMessage(): String = when (this) {
    NicknameError.EMPTY -> "Введите ник Name_Surname"
    NicknameError.TOO_LONG -> "Максимум 24 символа"
    NicknameError.FORMAT -> "Формат: Name_Surname, только латиница"
}
