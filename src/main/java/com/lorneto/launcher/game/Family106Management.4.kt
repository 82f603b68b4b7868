package com.lorneto.launcher.game

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorneto.launcher.R
import com.lorneto.launcher.core.game.FamilyAction
import com.lorneto.launcher.core.game.FamilyEdit
import com.lorneto.launcher.core.game.FamilyMenuState
import com.lorneto.launcher.core.game.FamilyNotice
import java.math.BigInteger

/*
 * The family notices screen: the title bar with its write button, and the
 * scrollable list of notices or the empty-state message.
 */
@Composable
private fun Family106Notices(
    s: FamilyMenuState,
    onAction: (FamilyAction) -> Unit,
    onEdit: (FamilyEdit) -> Unit,
    modifier: Modifier,
) {
    Column(modifier.fillMaxWidth(), Arrangement.Top, Alignment.Start) {
        Family106Title("ОБЪЯВЛЕНИЯ СЕМЬИ", Modifier.testTag("family-notice-title"), R.drawable.client_bg_families_title_notification) {
            if (s.leader) {
                // The write button is shown only to the leader and is disabled while an action is
                // pending.
                IconButton({ onEdit(FamilyEdit(null)) }, Modifier.align(Alignment.CenterEnd).size(48.dp).testTag("family-notice-write"), enabled = s.pending == null) {
                    Icon(Icons.Default.Edit, null, tint = Color(0xffd8a34f))
                }
            }
        }
        // weight(1f) lets the list fill all the height left under the title.
        LazyColumn(
            Modifier.fillMaxWidth().weight(1f).testTag("family-list").background(family106Body, RoundedCornerShape(bottomEnd = 15.dp, bottomStart = 15.dp)),
            contentPadding = PaddingValues(top = 10.dp, bottom = 10.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            // Notice ids are item keys, so they must be unique within s.notices, because Compose
            // rejects duplicate keys. Keys also keep each row's state with its notice when the
            // list changes.
            items(s.notices, key = { it.id }) { Family106Notice(it, s, onAction) }
            if (s.notices.isEmpty()) {
                item {
                    // A page in s.loaded has had its reply, so an empty list there is a real empty
                    // result, not data still loading.
                    Text(if (s.page in s.loaded) "Сервер прислал пустой список" else "Получаем данные сервера…", Modifier.padding(12.dp), Color.LightGray, fontSize = 12.sp)
                }
            }
        }
    }
}

@Composable
private fun Family106Notice(n: FamilyNotice, s: FamilyMenuState, onAction: (FamilyAction) -> Unit) {
    Column(
        Modifier.fillMaxWidth().background(Color.Black, RoundedCornerShape(8.dp)).padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        // Author and date share one line, and long names are cut with an ellipsis.
        Text(buildAnnotatedString {
            withStyle(SpanStyle(Color(0xffd8a34f), fontWeight = FontWeight.Bold)) { append(n.author) }
            withStyle(SpanStyle(Color.LightGray)) { append(" (${n.date})") }
        }, maxLines = 1, overflow = TextOverflow.Ellipsis, fontSize = 12.sp)
        family106RichText(n.body, Modifier.testTag("family-notice-text-${n.id}"))
        // The action row appears only for a non-leader whose id is zero, for the notice's own
        // author, or for the leader. Everyone else sees the notice with no buttons.
        if ((s.myId == BigInteger.ZERO && !s.leader) || n.authorId == s.myId || s.leader) {
            Row(Modifier.align(Alignment.End), verticalAlignment = Alignment.CenterVertically) {
                if (n.authorId == s.myId || s.leader) {
                    // Like every action here, this is disabled while s.pending is set, so no new
                    // action can start until it clears.
                    IconButton({ onAction(FamilyAction.EditNotice(n.id)) }, Modifier.size(34.dp), enabled = s.pending == null) {
                        Icon(Icons.Default.Edit, null, tint = Color.White)
                    }
                }
                // Delete is limited to the author. Unlike edit, leader rights do not extend to it.
                if (n.authorId == s.myId) {
                    IconButton({ onAction(FamilyAction.DeleteNotice(n.id)) }, Modifier.size(34.dp), enabled = s.pending == null) {
                        Icon(Icons.Default.Delete, null, tint = Color.White)
                    }
                }
                // Apply is offered to a logged-in non-leader whose id is zero, and it takes
                // precedence over the other button below.
                if (s.loggedClient && s.myId == BigInteger.ZERO && !s.leader) {
                    Button({ onAction(FamilyAction.ApplyFamily(n.id)) }, Modifier.size(88.dp, 34.dp), enabled = s.pending == null, shape = RoundedCornerShape(4.dp), colors = ButtonDefaults.buttonColors(family106Green, Color.White)) {
                        Text("Войти", fontSize = 12.sp)
                    }
                } else if (s.loggedClient && n.authorId != s.myId && !s.leader && !s.town && s.id != BigInteger.ZERO) {
                    Button({ onAction(FamilyAction.SubscribeNotice(n.id)) }, Modifier.size(106.dp, 34.dp), enabled = s.pending == null, shape = RoundedCornerShape(4.dp), colors = ButtonDefaults.buttonColors(family106Green, Color.White)) {
                        Text(if (s.id.signum() == 0) "Подать заявку" else "Вступить", fontSize = 12.sp)
                    }
                }
            }
        }
    }
}
