/*
 * Shows a full-screen list of notification messages, each marked read or unread, and a dialog with
 * the full text of one message. NotificationsScreen gets the messages, the read ids, the refresh
 * flag and the error from its caller. It never changes readIds itself and reports taps only
 * through onRead, onReadAll and onRefresh. A tap on a row in NotificationsItem calls onRead and
 * then stores the message id in the saveable detail state. The dialog looks that id up in messages
 * again on each recomposition, so it always shows the current copy of the message.
 */
package com.lorneto.launcher.ui.news

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.DoneAll
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import coil3.compose.AsyncImage

import com.lorneto.launcher.core.theme.Muted
import com.lorneto.launcher.core.theme.Snow
import com.lorneto.launcher.core.theme.YankyzzRed
import com.lorneto.launcher.data.model.NewsItem
import com.lorneto.launcher.ui.components.LauncherCard
import com.lorneto.launcher.ui.components.LauncherScreen

/**
 * Экран уведомлений: список сообщений на весь экран и окно с развёрнутым описанием по тапу.
 *
 * Состояние "прочитано" приходит снаружи (набор id в readIds).
 */
@Composable
fun NotificationsScreen(
    messages: List<NewsItem>,
    readIds: Set<String>,
    refreshing: Boolean,
    error: String?,
    onRefresh: () -> Unit,
    onRead: (String) -> Unit,
    onReadAll: () -> Unit
) {
    // Only the id string is kept, not the NewsItem, so rememberSaveable can restore it after a
    // configuration change without saving the whole message.
    var detail by rememberSaveable { mutableStateOf<String?>(null) }
    // Sorting on a Boolean in descending order puts true before false, and the sort is stable, so
    // pinned messages keep their relative order. For example, [a, b(pinned), c] becomes [b, a, c].
    // The list is sorted again only when a new messages instance arrives.
    val ordered = remember(messages) { messages.sortedByDescending { it.pinned } } // закреплённые выше

    // Если окно открыто, а сообщения уже нет в списке — закрываем окно.
    LaunchedEffect(messages, detail) {
        // The effect is keyed on both values, so it runs after a refresh that removes the open
        // message and also each time a new id is opened.
        if (detail != null && messages.none { it.id == detail }) detail = null
    }

    // This checks the current messages rather than the size of readIds, so ids of messages that
    // have been removed do not count as read or unread. An empty list gives false, which disables
    // the read-all button.
    val hasUnread = messages.any { it.id !in readIds }

    LauncherScreen(
        title = "Уведомления",
        actions = {
            // Прочитать все — активна, пока есть непрочитанные.
            IconButton(onClick = onReadAll, modifier = Modifier.size(48.dp), enabled = hasUnread) {
                Icon(Icons.Outlined.DoneAll, contentDescription = "Прочитать все", tint = Snow)
            }
            IconButton(onClick = onRefresh, modifier = Modifier.size(48.dp), enabled = !refreshing) {
                // While refreshing, the button is disabled, so further taps cannot start another
                // refresh. The spinner takes the icon's place inside the same 48dp slot.
                if (refreshing) CircularProgressIndicator(
                    modifier = Modifier.size(22.dp), color = YankyzzRed, strokeWidth = 2.dp
                ) else Icon(
                    Icons.Outlined.Refresh,
                    contentDescription = "Обновить уведомления",
                    tint = Snow
                )
            }
        }
    ) {
        // The error line is shown above the list even when messages exist, so a failed refresh
        // leaves the older messages visible under the error.
        if (error != null) Text(error, fontSize = 12.sp, color = Muted)

        if (ordered.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    text = when {
                        // Refreshing is checked before error, so while a retry is running the user
                        // sees the loading text instead of the previous failure.
                        refreshing -> "Загружаем сообщения…"
                        // Список пуст и есть ошибка — показываем причину вместо «пока нет».
                        error != null -> "Сообщения недоступны. Повторите обновление."
                        else -> "Новых сообщений пока нет"
                    },
                    color = Muted
                )
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize().testTag("notification-list"),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Ids must be unique within messages, because LazyColumn requires distinct item
                // keys. The keys also let each row keep its state when pinning reorders the list.
                items(ordered, key = { it.id }) { item ->
                    NotificationsItem(item, readIds, onRead, onOpen = { detail = it })
                }
            }
        }
    }

    // Окно с полным содержимым открытого сообщения.
    val open = messages.firstOrNull { it.id == detail }
    // open is null both when nothing is selected and when the stored id is no longer in messages,
    // so the dialog disappears at once, before the effect clears detail.
    if (open != null) {
        Dialog(
            onDismissRequest = { detail = null },
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            // With the platform default width turned off, the surface sets its own size: 80% of
            // the window width, capped at 700dp, and 85% of the height. For example, on a window
            // 1000dp wide, 800dp is clamped to 700dp.
            Surface(
                modifier = Modifier.fillMaxWidth(0.8f).widthIn(max = 700.dp).fillMaxHeight(0.85f),
                shape = RoundedCornerShape(14.dp),
                color = Color(0xFF1B1C20)
            ) {
                Column(Modifier.padding(16.dp)) {
                    // Заголовок и крестик закрытия на одной строке, вне прокрутки.
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = open.title,
                            modifier = Modifier.weight(1f),
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold,
                            color = Snow,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2
                        )
                        IconButton(onClick = { detail = null }, modifier = Modifier.size(48.dp)) {
                            Icon(Icons.Outlined.Close, contentDescription = "Закрыть", tint = Muted)
                        }
                    }
                    // weight(1f) gives the scrolling body whatever height is left after the header
                    // row, so only the date, image and description scroll.
                    Column(
                        Modifier.weight(1f).verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // A blank date or a blank image URL skips that element entirely, instead
                        // of leaving an empty text line or an image slot with nothing to load.
                        if (open.date.isNotBlank()) {
                            Text(open.date, fontSize = 12.sp, color = Muted)
                        }
                        if (open.imageUrl.isNotBlank()) {
                            // Картинка на всю ширину окна, высотой 150.dp с обрезкой.
                            AsyncImage(
                                model = open.imageUrl,
                                contentDescription = null,
                                modifier = Modifier.fillMaxWidth().height(150.dp),
                                contentScale = ContentScale.Crop
                            )
                        }
                        Text(open.description, fontSize = 15.sp, color = Snow, lineHeight = 22.sp)
                    }
                }
            }
        }
    }
}

/**
 * One row of the list. Tapping it marks the message read and opens its window; unread messages
 * carry a red dot.
 */
@Composable
private fun NotificationsItem(item: NewsItem, readIds: Set<String>, onRead: (String) -> Unit, onOpen: (String) -> Unit) {
    // onRead runs before onOpen on every tap, including taps on messages that are already read, so
    // the caller can receive the same id more than once.
    LauncherCard(Modifier.clickable { onRead(item.id); onOpen(item.id) }.testTag("notification-${item.id}")) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (item.id !in readIds) Box(Modifier.size(8.dp).background(YankyzzRed, CircleShape))
            Text(item.title, Modifier.weight(1f), color = Snow, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The pinned label is part of the date text, so a pinned message with a blank date
            // shows no label in its row.
            if (item.date.isNotBlank()) Text((if (item.pinned) "ВАЖНО · " else "") + item.date, color = Muted, fontSize = 11.sp, maxLines = 1)
        }
        // The row cuts the description to two lines; the dialog shows it in full.
        Text(item.description, color = Muted, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}
