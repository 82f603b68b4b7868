/*
 * Draws two pages of the family menu, ranks and rating, from a FamilyMenuState. Nothing here
 * changes that state: each tap becomes a FamilyAction or a FamilyEdit handed to the caller's
 * callbacks. Editing controls are offered only when s.leader is true, and every control is
 * disabled while s.pending holds a value. The rating page finds the player's own family by
 * matching s.name against the entries of s.rating.
 */
package com.lorneto.launcher.game

import com.lorneto.launcher.core.game.ClientFamilyProtocol
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorneto.launcher.R
import com.lorneto.launcher.core.game.FamilyAction
import com.lorneto.launcher.core.game.FamilyEdit
import com.lorneto.launcher.core.game.FamilyMenuState
import com.lorneto.launcher.core.game.FamilyPage

// Rank section of the family screen: the rank list on the left, with tappable rows for leaders, and the permissions list on the right.
@Composable internal fun Family106Ranks(s: FamilyMenuState, onAction:(FamilyAction)->Unit, onEdit:(FamilyEdit)->Unit, modifier: Modifier) = Row(modifier.fillMaxWidth(), horizontalArrangement=Arrangement.spacedBy(10.dp), verticalAlignment=Alignment.Top) {
    // The weights .70 and 1.30 add up to 2.0, so the rank column takes about 35% of the row's
    // width and the permission panel about 65%. The rank column scrolls on its own.
    Column(Modifier.weight(.70f).fillMaxHeight().verticalScroll(rememberScrollState()), verticalArrangement=Arrangement.spacedBy(7.dp)) {
        Text("РАНГИ СЕМЬИ", color=Color.White, fontSize=13.sp, fontWeight=FontWeight.Bold)
        // Rank numbers are 1-based: the first string in s.ranks is shown and sent as rank 1. A
        // non-leader gets the bare Modifier instead of clickable, so their rows are not buttons at
        // all. A leader's tap passes the rank's number and current name to onEdit.
        s.ranks.forEachIndexed { index, rank -> Visual03Panel("bg_rectangle_black65_cr4", Modifier.fillMaxWidth().heightIn(58.dp).testTag("family-rank-${index+1}").then(if (s.leader) Modifier.clickable(enabled=s.pending==null, role=Role.Button) { onEdit(FamilyEdit(index+1, rank)) } else Modifier)) { Row(Modifier.fillMaxWidth().padding(10.dp), horizontalArrangement=Arrangement.spacedBy(8.dp), verticalAlignment=Alignment.CenterVertically) { Text("${index+1}", color=DonateGold, fontSize=20.sp, fontWeight=FontWeight.Bold); Text(rank, Modifier.weight(1f), color=Color.White, fontSize=12.sp, maxLines=3); if (s.leader) Icon(Icons.Outlined.Edit, "Изменить ранг", Modifier.size(16.dp), tint=Color.LightGray) } } }
    }
    Visual03Panel("bg_rectangle_dark_gray_cr12", Modifier.weight(1.30f).fillMaxHeight()) {
        // This list shares the "family-list" test tag with the list in the rating table below.
        LazyColumn(Modifier.fillMaxSize().padding(10.dp).testTag("family-list"), verticalArrangement=Arrangement.spacedBy(8.dp)) {
            // The heading is the first lazy item, so it scrolls away together with the permission
            // rows.
            item { Column(Modifier.fillMaxWidth(), verticalArrangement=Arrangement.spacedBy(8.dp), horizontalAlignment=Alignment.CenterHorizontally) { Text("ПРАВА РАНГОВ", color=Color.White, fontSize=13.sp, fontWeight=FontWeight.Bold) } }
            // Permission rows are keyed by their column index (0-based, ClientFamilyProtocol.permissionNames),
            // and each shows the lowest rank allowed. A leader's tap offers the next rank, 1..5 in turn.
            if (s.permissionProtocol) items(s.permissions.withIndex().toList(), key={it.index}) { row -> Row(Modifier.fillMaxWidth().clickable(enabled=s.leader&&s.pending==null, role=Role.Button){ onAction(FamilyAction.Permission(row.index, row.value % 5 + 1)) }.padding(vertical=5.dp).testTag("family-permission-${row.index}"), horizontalArrangement=Arrangement.spacedBy(8.dp), verticalAlignment=Alignment.CenterVertically) { Text(ClientFamilyProtocol.permissionNames[row.index], Modifier.weight(1f), color=Color.White, fontSize=10.sp); Text("с ранга ${row.value}", color=DonateGold, fontSize=10.sp) } }
            else item { Text("Права рангов недоступны", color=Color.LightGray, fontSize=11.sp) }
        }
    }
}

/**
 * Rating page: a summary card for the player's own family on the left, with a rewards button under
 * it, and the full ranking table on the right.
 */
@Composable
internal fun Family106Rating(s: FamilyMenuState, onAction: (FamilyAction) -> Unit, modifier: Modifier) {
    // This is -1 when no rating entry carries the family's name. If several entries share that
    // name, the first one sets the place.
    val currentFamilyIndex = s.rating.indexOfFirst { it.name == s.name }
    Row(
        modifier = modifier.fillMaxWidth().testTag("family106-rating"),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Column(Modifier.weight(.8f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // This inner column takes the space the rewards button leaves free and scrolls by
            // itself, so the button stays at the bottom.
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
                // A long family name wraps to at most two lines.
                Text(s.name, color = Color.White, fontWeight = FontWeight.Bold, fontSize = 15.sp, maxLines = 2)
                // Place and points come from the same entry. Index 2 gives "3 место" and that
                // entry's points formatted by donateNumber. Index -1 shows a dash and never
                // touches s.rating.
                Text(
                    if (currentFamilyIndex >= 0) "${currentFamilyIndex + 1} место · ${donateNumber(s.rating[currentFamilyIndex].points)} очков" else "Место семьи: —",
                    color = Color.LightGray,
                    fontSize = 12.sp
                )
            }
            // remember(onAction) keeps the same click lambda across recompositions until onAction
            // changes. The button is disabled while s.pending is set.
            Visual03Button(
                "Награды рейтинга",
                remember(onAction) { { onAction(FamilyAction.Navigate(FamilyPage.TOP_REWARDS)) } },
                Modifier.fillMaxWidth().testTag("family-rating-rewards"),
                enabled = s.pending == null,
            )
        }
        // With weights .8 and 1.2 the table gets 60% of the row's width.
        Column(Modifier.weight(1.2f).fillMaxHeight().testTag("family-rating-table"), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Family106Title("РЕЙТИНГ СЕМЕЙ")
            Family106RatingBody(Modifier.fillMaxWidth().weight(1f)) {
                // The header sits outside the LazyColumn, so it stays in place while the rows
                // scroll beneath it.
                Family106RatingRow("МЕСТО", "СЕМЬЯ", "ОЧКИ", header = true)
                LazyColumn(
                    Modifier.weight(1f).testTag("family-list"),
                    verticalArrangement = Arrangement.spacedBy(1.dp),
                ) {
                    // Rows are keyed by position, not by name, so a family that changes place
                    // takes the key of its new position. Any row whose name equals s.name is
                    // marked own, including every duplicate.
                    items(s.rating.withIndex().toList(), key = { it.index }) { (i, r) ->
                        val own = r.name == s.name
                        // The place is the row's position in the list, counted from 1.
                        Family106RatingRow("${i + 1}", r.name, donateNumber(r.points), highlight = false, own = own)
                    }
                    // An empty list shows one of two messages. If s.page is in s.loaded, data for
                    // this page has arrived and the server's list was empty. Otherwise a waiting
                    // message is shown.
                    if (s.rating.isEmpty()) item { Text(if (s.page in s.loaded) "Сервер прислал пустой список" else "Получаем данные сервера…", color = Color.LightGray, fontSize = 12.sp, modifier = Modifier.padding(vertical = 12.dp)) }
                }
            }
        }
    }
}
