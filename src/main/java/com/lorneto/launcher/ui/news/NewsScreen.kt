/*
 * Shows news items as cards, one or two per page depending on the available width, with a refresh
 * button and page controls. The caller owns the news list, the refreshing flag and the error text,
 * and `NewsScreen` only reads them. Only the current page index is kept locally. `NewsScreen`
 * picks the slice of the list for the current page and passes each item to `NewsCard`. `NewsCard`
 * lays out an optional image beside the title, date and description.
 */
package com.lorneto.launcher.ui.news

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil3.compose.AsyncImage

import com.lorneto.launcher.core.theme.Muted
import com.lorneto.launcher.core.theme.Snow
import com.lorneto.launcher.data.config.PublicJsonUrl
import com.lorneto.launcher.data.model.NewsItem
import com.lorneto.launcher.ui.components.LauncherCard
import com.lorneto.launcher.ui.components.LauncherScreen
import com.lorneto.launcher.ui.components.PageControls

@Composable
fun NewsScreen(
    news: List<NewsItem>,
    refreshing: Boolean,
    error: String?,
    onRefresh: () -> Unit,
) {
    LauncherScreen(
        "Новости",
        actions = {
            Button(onRefresh, Modifier.heightIn(min = 48.dp), enabled = !refreshing) {
                // The button is disabled while refreshing, so `onRefresh` cannot fire again until
                // the caller clears the flag.
                Text(if (refreshing) "ОБНОВЛЯЕМ…" else "ОБНОВИТЬ", fontSize = 12.sp)
            }
        },
    ) {
        if (error != null) {
            // The error line is shown above the cards rather than in their place, so any news
            // already loaded stays visible.
            Text(error, color = Muted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        BoxWithConstraints(Modifier.fillMaxWidth().weight(1f)) {
            // Two cards per page on wide layouts, one on narrow ones.
            val columns = if (maxWidth >= 580.dp) 2 else 1
            // This is a ceiling division: 5 items in 2 columns gives (5+1)/2 = 3 pages. An empty
            // list gives 0, which is raised to 1 so the page count never drops to zero.
            val pages = ((news.size + columns - 1) / columns).coerceAtLeast(1)
            // Because the state is keyed on `news` and `columns`, a new list or a width change
            // across 580dp resets the view to the first page.
            var page by remember(news, columns) { mutableIntStateOf(0) }
            Column(Modifier.fillMaxSize(), Arrangement.spacedBy(6.dp)) {
                if (news.isEmpty()) {
                    Text(
                        if (refreshing) "Загружаем новости…" else "Новостей пока нет.",
                        modifier = Modifier.weight(1f),
                        color = Muted,
                    )
                } else {
                    Row(Modifier.fillMaxWidth().weight(1f), Arrangement.spacedBy(8.dp), Alignment.Top) {
                        // With page 1 and 2 columns this drops 2 items and shows items 2 and 3.
                        // The last page may show fewer cards than `columns`.
                        news.drop(page * columns).take(columns).forEach { item ->
                            NewsCard(
                                item,
                                Modifier.weight(1f).heightIn(max = if (item.imageUrl.isBlank()) 210.dp else 250.dp),
                            )
                        }
                    }
                }
                // These lambdas change the local page state, which recomposes the row with a new
                // slice.
                PageControls(page, pages, { page-- }, { page++ }, "Новостей: ${news.size}")
            }
        }
    }
}

@Composable
private fun NewsCard(item: NewsItem, modifier: Modifier) {
    LauncherCard(modifier.testTag("news-card-${item.id}")) {
        Row(Modifier.fillMaxSize(), Arrangement.spacedBy(8.dp)) {
            if (item.imageUrl.isNotBlank()) {
                // Since this is keyed on `item`, the URL is built once with the time of first
                // composition. It stays the same across recompositions, so the image model does
                // not change on every frame.
                val imageUrl = remember(item) { PublicJsonUrl.fresh(item.imageUrl, System.currentTimeMillis()) }
                AsyncImage(
                    model = imageUrl,
                    contentDescription = item.title,
                    modifier = Modifier.weight(.65f).fillMaxHeight(),
                    contentScale = ContentScale.Crop,
                )
            }
            Column(Modifier.weight(1f).fillMaxHeight(), Arrangement.spacedBy(4.dp)) {
                Text(
                    item.title,
                    color = Snow,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                if (item.date.isNotBlank()) {
                    // The pinned marker is only shown when a date is present, because it is
                    // prefixed onto the date text.
                    Text((if (item.pinned) "ВАЖНО · " else "") + item.date, color = Muted, fontSize = 11.sp, maxLines = 1)
                }
                Text(item.description, modifier = Modifier.weight(1f), color = Snow, fontSize = 12.sp, lineHeight = 16.sp, maxLines = 4, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}
