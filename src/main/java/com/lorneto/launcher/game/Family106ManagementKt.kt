package com.lorneto.launcher.game

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorneto.launcher.core.game.FamilyAction
import com.lorneto.launcher.core.game.FamilyEdit
import com.lorneto.launcher.core.game.FamilyMenuState

// Rank section of the family screen: the rank list on the left, with tappable rows for leaders, and the permissions list on the right.
@Composable private fun Family106Ranks(s: FamilyMenuState, onAction:(FamilyAction)->Unit, onEdit:(FamilyEdit)->Unit, modifier: Modifier) = Row(modifier.fillMaxWidth(), horizontalArrangement=Arrangement.spacedBy(10.dp), verticalAlignment=Alignment.Top) {
    // Weights 0.70 and 1.30 add up to 2, so the rank column gets 35% of the width and the
    // permissions panel 65%. The rank column scrolls on its own.
    Column(Modifier.weight(.70f).fillMaxHeight().verticalScroll(rememberScrollState()), verticalArrangement=Arrangement.spacedBy(7.dp)) {
        Text("РАНГИ СЕМЬИ", color=Color.White, fontSize=13.sp, fontWeight=FontWeight.Bold)
        // Rank numbers shown to the user, in the test tags and in FamilyEdit are 1-based
        // (index+1). Only leaders get the clickable modifier and the edit icon, and taps are
        // ignored while an action is pending, so a second edit cannot start before the first one
        // settles.
        s.ranks.forEachIndexed { index, rank -> Visual03Panel("bg_rectangle_black65_cr4", Modifier.fillMaxWidth().heightIn(58.dp).testTag("family-rank-${index+1}").then(if (s.leader) Modifier.clickable(enabled=s.pending==null, role=Role.Button) { onEdit(FamilyEdit(index+1, rank)) } else Modifier)) { Row(Modifier.fillMaxWidth().padding(10.dp), horizontalArrangement=Arrangement.spacedBy(8.dp), verticalAlignment=Alignment.CenterVertically) { Text("${index+1}", color=donateGold, fontSize=20.sp, fontWeight=FontWeight.Bold); Text(rank, Modifier.weight(1f), color=Color.White, fontSize=12.sp, maxLines=3); if (s.leader) Icon(Icons.Outlined.Edit, "Изменить ранг", Modifier.size(16.dp), tint=Color.LightGray) } } }
    }
    Visual03Panel("bg_rectangle_dark_gray_cr12", Modifier.weight(1.30f).fillMaxHeight()) {
        LazyColumn(Modifier.fillMaxSize().padding(10.dp).testTag("family-list"), verticalArrangement=Arrangement.spacedBy(8.dp)) {
            item { Column(Modifier.fillMaxWidth(), verticalArrangement=Arrangement.spacedBy(8.dp), horizontalAlignment=Alignment.CenterHorizontally) { Text("ПРАВА РАНГОВ", color=Color.White, fontSize=13.sp, fontWeight=FontWeight.Bold) } }
            // Permission rows are keyed by their index, so keys stay unique even if two labels
            // have the same text. The index sent to TogglePermission is 0-based, unlike rank
            // numbers.
            if (s.permissionProtocol) items(s.permissions.withIndex().toList(), key={it.index}) { row -> Row(Modifier.fillMaxWidth().clickable(enabled=s.failed&&s.pending==null, role=Role.Button){ onAction(FamilyAction.TogglePermission(row.index)) }.padding(vertical=5.dp), horizontalArrangement=Arrangement.spacedBy(8.dp), verticalAlignment=Alignment.CenterVertically) { Text(row.value, Modifier.weight(1f), color=Color.White, fontSize=10.sp); Visual03TogglePanel(row.index in s.permissionChecked, modifier=Modifier.width(44.dp)) } }
            else item { Text("Права рангов недоступны", color=Color.LightGray, fontSize=11.sp) }
        }
    }
}
