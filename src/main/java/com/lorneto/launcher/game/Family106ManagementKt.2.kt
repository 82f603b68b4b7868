package com.lorneto.launcher.game

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorneto.launcher.R
import com.lorneto.launcher.core.game.FamilyAction
import com.lorneto.launcher.core.game.FamilyMenuState
import com.lorneto.launcher.core.game.FamilyPage

@Composable
private fun Family106Rating(s: FamilyMenuState, onAction: (FamilyAction) -> Unit, modifier: Modifier) {
    // Matches by name only, so the first entry with an equal name wins. The result is -1 when the
    // family is absent from the loaded rows, and the place text below then shows a dash.
    val currentFamilyIndex = s.rating.indexOfFirst { it.name == s.name }
    Row(
        modifier = modifier.fillMaxWidth().testTag("family106-rating"),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The 0.8 and 1.2 weights split the row width 40/60 between this summary and the table.
        Column(Modifier.weight(.8f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("РЕЙТИНГ СЕМЕЙ", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 15.sp)
                // The top three places get their own badge, everyone else a shared one.
                val rank = when (currentFamilyIndex) {
                    0 -> R.drawable.client_img_top_1
                    1 -> R.drawable.client_img_top_2
                    2 -> R.drawable.client_img_top_3
                    else -> R.drawable.client_img_top_other
                }
                Image(
                    painterResource(rank),
                    contentDescription = null,
                    modifier = Modifier.fillMaxWidth().heightIn(max = 125.dp).aspectRatio(1.7f)
                )
                Text(s.name, color = Color.White, fontWeight = FontWeight.Bold, fontSize = 15.sp, maxLines = 2)
                Text(
                    if (currentFamilyIndex >= 0) "${currentFamilyIndex + 1} место · ${donateNumber(s.rating[currentFamilyIndex].points)} очков" else "Место семьи: —",
                    color = Color.LightGray,
                    fontSize = 12.sp
                )
            }
            Visual03Button(
                "Награды рейтинга",
                remember(onAction) { { onAction(FamilyAction.Navigate(FamilyPage.TOP_REWARDS)) } },
                Modifier.fillMaxWidth().testTag("family-rating-rewards"),
                enabled = s.pending == null,
            )
        }
        Column(Modifier.weight(1.2f).fillMaxHeight().testTag("family-rating-table"), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Family106Title("РЕЙТИНГ СЕМЕЙ", horizontalPadding = 10.dp, verticalPadding = 10.dp)
            Family106RatingBody(Modifier.fillMaxWidth().weight(1f)) {
                Family106RatingRow("МЕСТО", "СЕМЬЯ", "ОЧКИ", header = true)
                LazyColumn(
                    Modifier.weight(1f).testTag("family-list"),
                    verticalArrangement = Arrangement.spacedBy(1.dp),
                ) {
                    // Rows are keyed by their position in the list, so families with equal names
                    // never share a key.
                    items(s.rating.withIndex().toList(), key = { it.index }) { (i, r) ->
                        val own = r.name == s.name
                        // The place is continuous across pages of 18 rows: rPage 2, i 0 gives (2 -
                        // 1) * 18 + 0 + 1 = 19.
                        Family106RatingRow("${(s.rPage - 1) * 18 + i + 1}", r.name, donateNumber(r.points), highlight = false, own = own)
                    }
                    // An empty list reads as a real empty answer only once the page is in loaded;
                    // before that it means the data is still arriving.
                    if (s.rating.isEmpty()) item { Text(if (s.page in s.loaded) "Сервер прислал пустой список" else "Получаем данные сервера…", color = Color.LightGray, fontSize = 12.sp, modifier = Modifier.padding(vertical = 12.dp)) }
                }
            }
        }
    }
}
