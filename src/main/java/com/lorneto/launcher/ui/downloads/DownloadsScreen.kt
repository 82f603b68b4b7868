/*
 * Renders a launcher screen with two side-by-side cards, one for the download queue and one for
 * checking game files, built entirely from a HomeUiState snapshot plus callbacks. DownloadsScreen
 * picks the texts and buttons from downloadState and fileCheckState. Info, Action and
 * ProgressContent draw the shared text lines, buttons and progress details, and formatBytes turns
 * byte counts into binary units. Nothing is remembered between recompositions, and every click is
 * handed back through the callbacks. With filesOnly set, the download card is left out and the
 * title changes.
 */
package com.lorneto.launcher.ui.downloads

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorneto.launcher.core.theme.Muted
import com.lorneto.launcher.core.theme.Snow
import com.lorneto.launcher.data.download.DownloadProgress
import com.lorneto.launcher.data.download.DownloadState
import com.lorneto.launcher.data.download.FileCheckState
import com.lorneto.launcher.data.storage.DownloadDestination
import com.lorneto.launcher.ui.components.LauncherCard
import com.lorneto.launcher.ui.components.LauncherScreen
import com.lorneto.launcher.ui.home.HomeUiState

import java.util.Locale

@Composable
fun DownloadsScreen(
    state: HomeUiState,
    onCheck: () -> Unit,
    onRepair: () -> Unit,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onCancel: () -> Unit,
    onRetry: () -> Unit,
    onUpdate: () -> Unit,
    onInstall: () -> Unit,
    filesOnly: Boolean = false
) {
    // Only the three active phases count here. Paused is left out, so it gets its own resume row
    // below while the check and download buttons stay enabled.
    val isDownloading = state.downloadState is DownloadState.Checking ||
        state.downloadState is DownloadState.Downloading ||
        state.downloadState is DownloadState.Verifying
    // Any state that may add an extra text line or a two-button row raises the panel cap from
    // 200.dp to 260.dp. So does a font scale above 1.2, such as 1.3.
    val needsStackedButtons = isDownloading ||
        state.downloadState is DownloadState.Paused ||
        state.downloadState is DownloadState.Failed ||
        state.fileCheckState is FileCheckState.Checking ||
        state.fileCheckState is FileCheckState.Failed ||
        state.cacheError != null ||
        LocalDensity.current.fontScale > 1.2f
    val title = if (filesOnly) "Проверка файлов" else "Загрузки"
    LauncherScreen(
        title = title,
        actions = {
            if (state.updateAvailable) {
                // When a finished download already targeted the LAUNCHER destination, the update
                // button installs that result instead of starting a new download.
                val installFirst = (state.downloadState as? DownloadState.Completed)?.destination == DownloadDestination.LAUNCHER
                // The button is enabled only when no download phase or install is running and
                // there is something to act on: either a launcher APK URL or a completed launcher
                // download.
                Button(
                    if (installFirst) onInstall else onUpdate,
                    Modifier.heightIn(min = 48.dp),
                    !isDownloading && !state.isInstalling &&
                        (state.manifest.launcherApkUrl.isNotBlank() || (state.downloadState as? DownloadState.Completed)?.destination == DownloadDestination.LAUNCHER)
                ) {
                    Text("ОБНОВИТЬ ЛАУНЧЕР")
                }
            }
        }
    ) {
        // heightIn caps the row and fillMaxHeight then fills up to that cap, so both cards share
        // one height.
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(max = if (needsStackedButtons) 260.dp else 200.dp)
                .fillMaxHeight()
                .testTag("download-panels"),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // weight(1f) on both cards splits the width equally when both are shown. Without this
            // card, the file card takes the full row.
            if (!filesOnly) LauncherCard(Modifier.weight(1f).fillMaxHeight(), 2.dp) {
                // The when is exhaustive over DownloadState, so adding a new state forces a branch
                // here.
                when (val download = state.downloadState) {
                    is DownloadState.Checking -> ProgressContent(download.progress, if (download.waitingForNetwork) "Ожидаем интернет…" else "Проверяем файлы…")
                    is DownloadState.Downloading -> ProgressContent(download.progress, "Скачиваем файлы…")
                    is DownloadState.Verifying -> ProgressContent(download.progress, "Проверяем целостность…")
                    is DownloadState.Paused -> ProgressContent(download.progress, "Загрузка на паузе")
                    is DownloadState.Completed -> {
                        Info("Очередь завершена", true)
                        Info("Недоступно на CDN: ${download.skippedFiles}")
                        Info("Предупреждения CRC32: ${download.checksumWarnings}")
                    }
                    is DownloadState.Failed -> Info(download.error.message)
                    DownloadState.Cancelled -> Info("Загрузка отменена")
                    DownloadState.Idle -> Info("Загрузка не запущена")
                }
                // The weighted spacer takes the leftover height and pushes the buttons to the
                // bottom of the card.
                Spacer(Modifier.weight(1f))
                // Active phases offer pause and cancel, Paused offers resume and cancel, and
                // Failed or Cancelled offer retry. Completed and Idle show no button.
                if (isDownloading) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                        Action("ПАУЗА", onPause, modifier = Modifier.weight(1f))
                        Action("ОТМЕНА", onCancel, modifier = Modifier.weight(1f))
                    }
                } else if (state.downloadState is DownloadState.Paused) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                        Action("ПРОДОЛЖИТЬ", onResume, modifier = Modifier.weight(1f))
                        Action("ОТМЕНА", onCancel, modifier = Modifier.weight(1f))
                    }
                } else if (state.downloadState is DownloadState.Failed || state.downloadState == DownloadState.Cancelled) {
                    Action("ПОВТОРИТЬ", onRetry)
                }
            }
            LauncherCard(Modifier.weight(1f).fillMaxHeight(), 2.dp) {
                Info("Игровые файлы", true)
                when (val check = state.fileCheckState) {
                    // The file card always starts with its accent header, then shows one status
                    // block for the current check state.
                    FileCheckState.Idle -> Info("Нажмите «Проверить»")
                    is FileCheckState.Checking -> Info("Проверено: ${check.checked} / ${check.total}")
                    is FileCheckState.Completed -> {
                        Info("Файлы: ${check.summary.checked}/${check.summary.total} · CRC: ${check.summary.checksumWarnings}")
                        // Both counts are shown only when they are above zero, to keep the card
                        // within its height cap.
                        if (check.summary.unverified > 0) Info("Требуют обновления: ${check.summary.unverified}")
                        if (check.summary.sizeOnly > 0) Info("По размеру и локальной квитанции: ${check.summary.sizeOnly}")
                        Info("Нет: ${check.summary.missing} · повреждено: ${check.summary.damaged}")
                    }
                    is FileCheckState.Failed -> Info(check.error.message)
                }
                // A cache error is shown under the status in any check state, and it also triggers
                // the taller layout above.
                state.cacheError?.let { Text(it, color = Muted, fontSize = 11.sp) }
                Spacer(Modifier.weight(1f))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // Checking is blocked during any active download phase, while the cache is
                    // loading, or while a check is already running.
                    Action("ПРОВЕРИТЬ", onCheck, !isDownloading && !state.cacheLoading && state.fileCheckState !is FileCheckState.Checking, modifier = Modifier.weight(1f))
                    // Download adds one more condition: it is also disabled once filesReady
                    // reports that the files are complete.
                    Action("СКАЧАТЬ", onRepair, !isDownloading && !state.filesReady && !state.cacheLoading && state.fileCheckState !is FileCheckState.Checking, modifier = Modifier.weight(1f))
                }
            }
        }
    }
}

/**
 * Accent lines are larger and use Snow, and other lines are muted. All lines are cut to two lines
 * with an ellipsis so the fixed-height cards do not overflow.
 */
@Composable private fun Info(text: String, accent: Boolean = false) {
    Text(text, color = if (accent) Snow else Muted, fontSize = if (accent) 14.sp else 11.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
}

/**
 * The modifier passed in comes first so a caller's weight applies. Each button is at least 48.dp
 * tall with narrow side padding so its one-line label fits in a half-width button.
 */
@Composable private fun Action(title: String, click: () -> Unit, enabled: Boolean = true, modifier: Modifier = Modifier) {
    Button(click, modifier.fillMaxWidth().heightIn(min = 48.dp), enabled, contentPadding = PaddingValues(horizontal = 6.dp)) {
        Text(title, fontSize = 11.sp, maxLines = 1)
    }
}

@Composable private fun ProgressContent(progress: DownloadProgress, phase: String) {
    Info(phase, true)
    // A null fraction means the total is unknown. In that case an indeterminate bar is shown and
    // the percent prefix is left out.
    val fraction = progress.fraction
    if (fraction != null) LinearProgressIndicator({ fraction }, Modifier.fillMaxWidth())
    else LinearProgressIndicator(Modifier.fillMaxWidth())
    // toInt truncates, so 0.456 shows as "45% · ".
    val percent = fraction?.let { "${(it * 100).toInt()}% · " }.orEmpty()
    Info(percent + formatBytes(progress.downloadedBytes) + " / " + (progress.totalBytes?.let(::formatBytes) ?: "—"))
    val speed = progress.bytesPerSecond?.let { "${formatBytes(it)}/с" } ?: "Скорость: —"
    // From 60 seconds up, the value is rounded up to whole minutes: 60 gives 1 minute and 61 gives
    // (61 + 59) / 60 = 2 minutes. Below 60 it is shown in seconds.
    val eta = progress.remainingSeconds?.let { if (it >= 60) "${(it + 59) / 60} мин." else "$it сек." } ?: "—"
    Info("$speed · осталось: $eta")
    Info("Файлов: ${progress.processedFiles} / ${progress.totalFiles}")
    Info("CRC32: ${progress.checksumWarnings} · 404: ${progress.skippedFiles}")
    // A blank file name shows a placeholder instead of an empty line.
    Text(progress.file.ifBlank { "Подготавливаем список…" }, color = Muted, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/**
 * Each threshold is checked from largest to smallest with 1024-based units. For example, 1_572_864
 * gives "1.50 MiB" and 1536 gives "1.5 KiB". Locale.US keeps the dot as the decimal separator
 * whatever the device locale.
 */
private fun formatBytes(bytes: Long): String = when {
    bytes >= 1024 * 1024 * 1024 -> "%.2f GiB".format(Locale.US, bytes / (1024.0 * 1024.0 * 1024.0))
    bytes >= 1024 * 1024 -> "%.2f MiB".format(Locale.US, bytes / 1_048_576.0)
    bytes >= 1024 -> "%.1f KiB".format(Locale.US, bytes / 1024.0)
    else -> "$bytes B"
}
