/*
 * Renders the family menu's management pages from a FamilyMenuState. A page switch picks the
 * rating, notices, upgrades or ranks view, and each view turns taps into FamilyAction requests
 * through onAction or into editor requests through onEdit. Data flows one way: the state decides
 * what is drawn, and only the callbacks send anything back. Request buttons are disabled while
 * s.pending is set, and leader-only controls are emitted only when s.leader is true. The upgrades
 * view keeps its selected category in one remembered MutableIntState that the tabs write and that
 * the header, level bar and upgrade button read.
 */
package com.lorneto.launcher.game

import androidx.compose.ui.semantics.Role
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.material.icons.outlined.Upgrade
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorneto.launcher.R
import com.lorneto.launcher.core.game.ClientBranding
import com.lorneto.launcher.core.game.FamilyAction
import com.lorneto.launcher.core.game.FamilyEdit
import com.lorneto.launcher.core.game.FamilyMenuState
import com.lorneto.launcher.core.game.FamilyNotice
import com.lorneto.launcher.core.game.FamilyPage
import com.lorneto.launcher.core.game.NativeDialogContent
import java.util.Locale

private val managementTitleLambda: @Composable LazyItemScope.() -> Unit = {
    Text("УПРАВЛЕНИЕ ДОСТУПОМ", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
}

private val accessDeniedTextLambda: @Composable LazyItemScope.() -> Unit = {
    Text("Настройки доступа недоступны.", color = Color.LightGray, fontSize = 12.sp)
}


private val addAdIconLambda: @Composable () -> Unit = {
    Icon(Icons.Outlined.Add, "Написать объявление", Modifier.size(26.dp), Color.White)
}


private val deleteAdIconLambda: @Composable () -> Unit = { Icon(Icons.Outlined.DeleteOutline, "Удалить объявление", tint = DonateRed) }

// Draws the family management page selected in the state; other pages draw nothing here.
@Composable
fun ColumnScope.Family106ManagementContent(
    s: FamilyMenuState,
    onAction: (com.lorneto.launcher.core.game.FamilyAction) -> Unit,
    onEdit: (com.lorneto.launcher.core.game.FamilyEdit) -> Unit,
) {
    // Each page gets Modifier.weight(1f), which exists only in ColumnScope, so the chosen page
    // fills the column height left after its siblings. Any other page value emits nothing and
    // takes no space.
    when (s.page) {
        FamilyPage.RATING -> Family106Rating(s, onAction, Modifier.weight(1f))
        FamilyPage.NOTICES -> Family106Notices(s, onAction, onEdit, Modifier.weight(1f))
        FamilyPage.UPGRADES -> Family106Upgrades(s, onAction, Modifier.weight(1f))
        FamilyPage.RANKS -> Family106Ranks(s, onAction, onEdit, Modifier.weight(1f))
        else -> Unit
    }
}

/**
 * Draws one rating table row as a place cell, divider, name, divider and points. header switches
 * to a black background and 9sp text and drops the bracket art. highlight turns the place and
 * points gold, and own turns the name gold.
 */
@Composable
internal fun Family106RatingRow(
    place: String,
    name: String,
    points: String,
    header: Boolean = false,
    highlight: Boolean = false,
    own: Boolean = false
) {
    // The place cell grows from 42dp to 52dp once the system font scale exceeds 1.15, so larger
    // text gets more room; at exactly 1.15 it stays 42dp.
    val placeWidth = if (LocalDensity.current.fontScale > 1.15f) 52.dp else 42.dp
    // Only non-header rows whose place parses to 1, 2 or 3 get a left and right bracket drawable
    // pair. A place such as "4", "—" or "1." parses to another value or to null and is shown
    // without brackets, and a header labelled "1" still gets none.
    val bracket = if (header) null else when (place.toIntOrNull()) {
        1 -> R.drawable.client_ic_top_1_left_bracket to R.drawable.client_ic_top_1_right_bracket
        2 -> R.drawable.client_ic_top_2_left_bracket to R.drawable.client_ic_top_2_right_bracket
        3 -> R.drawable.client_ic_top_3_left_bracket to R.drawable.client_ic_top_3_right_bracket
        else -> null
    }
    // IntrinsicSize.Min fixes the row height to its tallest child, for example a name wrapped onto
    // two lines, so the fillMaxHeight dividers span the whole row instead of collapsing. The row
    // is still at least 36dp high.
    Row(
        Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .heightIn(min = 36.dp)
            .background(if (header) Color.Black else Color.Transparent)
            .padding(horizontal = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier.width(placeWidth).heightIn(min = 30.dp),
            contentAlignment = Alignment.Center
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                bracket?.let {
                    Image(
                        painter = painterResource(it.first),
                        contentDescription = null,
                        modifier = Modifier.width(6.dp).height(24.dp)
                    )
                }
                // A header label fills the cell width so TextAlign.Center centres it. A numbered
                // place keeps its natural width, so the brackets on either side sit right against
                // the digits.
                Text(
                    place,
                    modifier = if (header) {
                        Modifier.fillMaxWidth()
                    } else {
                        Modifier
                    },
                    color = if (highlight) DonateGold else Color.LightGray,
                    fontSize = if (header) 9.sp else 13.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    softWrap = false,
                    maxLines = 1
                )
                bracket?.let {
                    Image(
                        painter = painterResource(it.second),
                        contentDescription = null,
                        modifier = Modifier.width(6.dp).height(24.dp)
                    )
                }
            }
        }
        Box(Modifier.width(1.dp).fillMaxHeight().background(Family106Rule))
        // Colour codes are stripped before ClientBranding.text is applied. weight(1f) gives the
        // name all the width left after the fixed place cell and the unweighted points text, and a
        // name longer than two lines ends in an ellipsis.
        Text(
            ClientBranding.text(NativeDialogContent.stripColors(name)),
            Modifier.weight(1f),
            color = if (own) DonateGold else Color.White,
            fontSize = if (header) 9.sp else 12.sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2
        )
        Box(Modifier.width(1.dp).fillMaxHeight().background(Family106Rule))
        Text(
            points,
            color = if (highlight) DonateGold else Color.LightGray,
            fontSize = if (header) 9.sp else 12.sp,
            maxLines = 1
        )
    }
}

/*
 * The family notices screen: the title bar with its write button, and the
 * scrollable list of notices or the empty-state message.
 */
@Composable
internal fun Family106Notices(
    s: FamilyMenuState,
    onAction: (FamilyAction) -> Unit,
    onEdit: (FamilyEdit) -> Unit,
    modifier: Modifier,
) {
    Column(modifier.fillMaxWidth(), Arrangement.Top, Alignment.Start) {
        Family106Title("ОБЪЯВЛЕНИЯ СЕМЬИ", Modifier.testTag("family-notice-title"), R.drawable.client_bg_families_title_notification) {
            if (s.leader) {
                // The write button is aligned to the end of the title box and exists only for the
                // leader. It requests an editor with a null FamilyEdit argument and is disabled
                // while a request is pending.
                IconButton({ onEdit(FamilyEdit(null)) }, Modifier.align(Alignment.CenterEnd).size(48.dp).testTag("family-notice-write"), enabled = s.pending == null) {
                    Icon(Icons.Default.Edit, null, tint = Color(0xffd8a34f))
                }
            }
        }
        // Family106Body tints the list, and its rounded bottom corners continue the title bar
        // above it. weight(1f) lets the list take the height the title leaves.
        LazyColumn(
            Modifier.fillMaxWidth().weight(1f).testTag("family-list").background(Family106Body, RoundedCornerShape(bottomEnd = 15.dp, bottomStart = 15.dp)),
            contentPadding = PaddingValues(top = 10.dp, bottom = 10.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            // Notices are keyed by id, so deleting one notice removes only its own row. LazyColumn
            // requires these keys to be unique, and two notices with the same id make it throw.
            items(s.notices, key = { it.id }) { Family106Notice(it, s, onAction) }
            if (s.notices.isEmpty()) {
                item {
                    // With no notices, the message depends on whether this page is in s.loaded.
                    // Once the server has answered, the list really is empty; before that, the
                    // data is still being fetched.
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
        // Long author names are cut with an ellipsis.
        Text(buildAnnotatedString {
            withStyle(SpanStyle(Color(0xffd8a34f), fontWeight = FontWeight.Bold)) { append(n.author) }
        }, maxLines = 1, overflow = TextOverflow.Ellipsis, fontSize = 12.sp)
        // The body goes through the same colour stripping and branding as rating names. Its test
        // tag carries the notice id, so each row can be found on its own.
        Text(ClientBranding.text(NativeDialogContent.stripColors(n.text)), Modifier.testTag("family-notice-text-${n.id}"), Color.White, fontSize = 12.sp)
        // Only the leader may delete a notice (ClientFamilyProtocol.prepare).
        if (s.leader) {
            Row(Modifier.align(Alignment.End), verticalAlignment = Alignment.CenterVertically) {
                // Deletion sends DeleteNotice with this notice's id and, like the write button, is
                // disabled while s.pending is non-null.
                IconButton({ onAction(FamilyAction.DeleteNotice(n.id)) }, Modifier.size(34.dp).testTag("family-notice-delete-${n.id}"), enabled = s.pending == null) {
                    Icon(Icons.Default.Delete, null, tint = Color.White)
                }
            }
        }
    }
}

/**
 * Builds the upgrades list as up to three items: the tabs with their header, the level card, and
 * the upgrade button for a leader. The selected index is read while the list is built, so the card
 * and button describe the category selected at that moment.
 */
private fun LazyListScope.buildUpgrades(
    state: FamilyMenuState,
    upgradeCategoryIcons: List<ImageVector>,
    selectedUpgradeCategory: MutableIntState,
    upgradeCategories: List<String>,
    onAction: (FamilyAction) -> Unit,
) {
    item {
        categoryTabsItem(upgradeCategoryIcons, selectedUpgradeCategory, upgradeCategories, state)
    }
    // getOrNull gives null when the server's list is too short for the selected index. For
    // example, upgradeLevels of [2, 5] with category 2 selected gives null, which shows a dash, an
    // empty bar and no upgrade button.
    val upgradeLevel = state.upgradeLevels.getOrNull(selectedUpgradeCategory.read())
    item {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Family106Notice, RoundedCornerShape(5.dp))
                .padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The scale is fixed at seven levels here, matching the seven segments below and the
            // level limit of the upgrade button.
            Text("Уровень ${upgradeLevel ?: "—"} / 7", color = DonateGold, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.fillMaxWidth()) {
                // One segment per level, filled up to the current level
                repeat(7) { index ->
                    Box(
                        Modifier
                            .weight(1f)
                            .height(12.dp)
                            .background(
                                if (upgradeLevel != null && index < upgradeLevel) DonateRed else Color(0xFF4D5877),
                                RoundedCornerShape(2.dp),
                            ),
                    )
                }
            }
            Text("Стоимость улучшения определяет сервер.", color = Color.LightGray, fontSize = 12.sp)
        }
    }
    // The button needs both leadership and a known level, because its label and enabled state are
    // derived from that level.
    if (state.leader && upgradeLevel != null) {
        item {
            // From level 7 up, the label switches to the maximum text, and enabled also needs
            // upgradeLevel < 7. So level 7 shows a disabled maximum button, while level 3 with
            // nothing pending and the page loaded gives an active one.
            val actionTitle = if (upgradeLevel >= 7) "Максимальный уровень" else "Улучшить за деньги семьи"
            // The lambda is remembered per onAction and state object, and the state object stays
            // the same across tab changes. The click therefore reads intValue when tapped rather
            // than capturing an index.
            val onUpgradeClick = remember(onAction, selectedUpgradeCategory) { { family106UpgradeClick(onAction, selectedUpgradeCategory) } }
            Visual03Button(
                actionTitle,
                onUpgradeClick,
                Modifier
                    .fillMaxWidth()
                    .testTag("family-upgrade-${selectedUpgradeCategory.read()}"),
                enabled = state.pending == null && state.loaded.contains(FamilyPage.UPGRADES) && upgradeLevel < 7,
            )
        }
    }
}

/**
 * Thin accessor for the selected category index. Reading intValue during composition subscribes
 * the reader to later writes.
 */
private fun MutableIntState.read(): Int = intValue

private fun MutableIntState.write(value: Int) {
    intValue = value
}

/**
 * Selecting a tab only stores its index. The header, tabs and level card pick the change up
 * because they read the same state object.
 */
private fun selectCategory(index: Int, selectedUpgradeCategory: MutableIntState) {
    selectedUpgradeCategory.write(index)
}

// The upgrades page: the three upgrade categories (ids 0..2 in ClientFamilyProtocol) with the
// selected one's level and the leader's upgrade button.
@Composable
private fun Family106Upgrades(s: FamilyMenuState, onAction: (FamilyAction) -> Unit, modifier: Modifier) {
    // The selection starts at category 0 and survives recomposition. It is reset when this page
    // leaves the composition, for example after the menu switches to another page.
    val selected = remember { mutableIntStateOf(0) }
    // Three tab labels, numbered from 1. Their 0-based list index is the category id sent with an
    // upgrade, and the icon list built next has the same three entries.
    val names = remember { List(3) { "Улучшение ${it + 1}" } }
    LazyColumn(modifier.fillMaxWidth().testTag("family-list"), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        buildUpgrades(s, List(3) { Icons.Outlined.Upgrade }, selected, names, onAction)
    }
}

// Header of the upgrades list followed by one tab per category.
@Composable
private fun LazyItemScope.categoryTabsItem(
    icons: List<ImageVector>,
    selectedUpgradeCategory: MutableIntState,
    names: List<String>,
    s: FamilyMenuState,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Family106UpgradesHeader(icons, selectedUpgradeCategory, names, s)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Each tab writes its own index on tap and is marked selected when that index is
            // current, so tab i stands for category i.
            names.forEachIndexed { index, name ->
                Visual03Button(name, { selectCategory(index, selectedUpgradeCategory) }, Modifier.weight(1f).testTag("family-upgrade-category-$index"), selected = selectedUpgradeCategory.read() == index, role = Role.Tab)
            }
        }
    }
}

// Header item of the upgrades list: icon and name of the selected category plus the family's money.
@Composable
private fun LazyItemScope.Family106UpgradesHeader(
    icons: List<ImageVector>,
    category: MutableIntState,
    names: List<String>,
    s: FamilyMenuState,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The header indexes icons and names directly with the selected value. Both lists must
        // therefore be at least as long as the tab list that writes it; the caller passes three of
        // each.
        Icon(
            icons[category.intValue],
            contentDescription = null,
            modifier = Modifier.size(48.dp),
            tint = DonateGold,
        )
        Column {
            Text(
                names[category.intValue].uppercase(Locale.ROOT),
                color = Color.White,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
            )
            // A known warehouse balance is formatted by donateNumber and followed by a rouble
            // sign; a null balance shows a dash.
            val money = s.warehouseMoney?.let { "${donateNumber(it)} ₽" } ?: "—"
            Text(
                "Деньги семьи: $money",
                color = Color.LightGray,
                fontSize = 12.sp,
            )
        }
    }
}

// Requests an upgrade of the currently selected category.
private fun family106UpgradeClick(onAction: (FamilyAction) -> Unit, category: MutableIntState) {
    // intValue is read at tap time, so after switching from tab 0 to tab 2 the request is
    // Upgrade(2).
    onAction(FamilyAction.Upgrade(category.intValue))
}
