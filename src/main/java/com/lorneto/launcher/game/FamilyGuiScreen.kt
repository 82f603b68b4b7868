/*
 * Draws the family menu as a full-screen Compose screen from a FamilyMenuState and reports user
 * intents as FamilyAction values through onAction. Local remembered state drives several overlays:
 * a text editor, a confirmation dialog, an invite-ID editor and an invite confirmation. Actions
 * that change membership, permissions, upgrades or money are held in the confirmation overlay
 * until the user confirms. Editor input is checked with ClientFamilyProtocol.prepare or
 * invitationCommand before anything is sent, and Family106Wallet draws the two currency tiles in
 * the header.
 */
package com.lorneto.launcher.game

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeContentPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorneto.launcher.R
import com.lorneto.launcher.core.game.ClientFamilyProtocol
import com.lorneto.launcher.core.game.Donor106ClientCatalog
import com.lorneto.launcher.core.game.FamilyAction
import com.lorneto.launcher.core.game.FamilyEdit
import com.lorneto.launcher.core.game.FamilyMenuState
import com.lorneto.launcher.core.game.FamilyPage
import com.lorneto.launcher.core.game.InventoryDefinition

/**
 * Page content comes from FamilyGuiContent, while this function owns the header, the right-hand
 * rail, the overlays and the back handling; invites leave through onInvite rather than onAction.
 */
@Composable
fun FamilyGuiScreen(
    state: FamilyMenuState,
    onAction: (FamilyAction) -> Unit,
    onClose: () -> Unit,
    catalog: Map<Int, InventoryDefinition> = emptyMap(),
    onInvite: (Int) -> Unit = {},
    visualCatalog: Donor106ClientCatalog = Donor106ClientCatalog(),
) {
    // Keyed on family name and nickname, so an open editor or confirmation is dropped when either
    // changes; the invite state below has no key and survives such a change.
    var editor by remember(state.name, state.nickname) { mutableStateOf<FamilyEdit?>(null) }
    var confirmation by remember(state.name, state.nickname) { mutableStateOf<FamilyAction?>(null) }
    var inviteEditor by remember { mutableStateOf(false) }
    var inviteId by remember { mutableStateOf<Int?>(null) }
    // Back is handled here only when an overlay is open or the page is QUESTS or TOP_REWARDS, and
    // the when branches close one overlay per press. For example, with both editor and inviteId
    // set, the first press clears editor and the second clears inviteId.
    BackHandler(editor != null || confirmation != null || inviteEditor || inviteId != null || state.page in setOf(FamilyPage.QUESTS, FamilyPage.TOP_REWARDS)) {
        when {
            editor != null -> editor = null
            confirmation != null -> confirmation = null
            inviteEditor -> inviteEditor = false
            inviteId != null -> inviteId = null
            else -> onAction(FamilyAction.Navigate(FamilyPage.HOME))
        }
    }
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(Brush.horizontalGradient(listOf(Color(0xEB151515), Color(0xE61C1C1C), Color(0xEB32191C))))
            .safeContentPadding()
            .padding(12.dp),
    ) {
        // Dimmed background artwork behind the menu.
        Image(
            painter = painterResource(R.drawable.donor_bg_families_and_fractions),
            contentDescription = null,
            modifier = Modifier.matchParentSize().alpha(0.16f),
            contentScale = ContentScale.Crop,
        )
        // Layout switch: a 600.dp-wide box counts as narrow and gets a 13.sp family title instead
        // of 17.sp.
        val narrow = maxWidth < 640.dp
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The title strip takes the width left over after the wallets and buttons, so a
                // long name is ellipsized on one line.
                Row(
                    Modifier
                        .weight(1f)
                        .heightIn(min = 48.dp)
                        .clip(RoundedCornerShape(bottomEnd = 12.dp))
                        .background(Color(0xFF303030))
                        .padding(horizontal = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Visual03Image("ic_family_in_bracket", null, Modifier.size(24.dp))
                    Text(
                        state.name.uppercase(),
                        Modifier.weight(1f),
                        Color.White,
                        fontSize = if (narrow) 13.sp else 17.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Most navigation controls are disabled while state.pending is non-null; the
                    // members shortcut also appears only on HOME.
                    if (state.page == FamilyPage.HOME) Visual03IconButton("ic_players", "Состав семьи", { onAction(FamilyAction.Navigate(FamilyPage.MEMBERS)) }, Modifier.testTag("family-home-MEMBERS"), state.pending == null)
                }
                // Both wallets open the TOKENS page, and neither checks whether the value is
                // known.
                Family106Wallet(state.coins, "Y-Coin", true, { onAction(FamilyAction.Navigate(FamilyPage.TOKENS)) }, state.pending == null)
                Family106Wallet(state.tokens, "Токены", false, { onAction(FamilyAction.Navigate(FamilyPage.TOKENS)) }, state.pending == null)
                // The back arrow appears only off HOME, where it takes the place of the members
                // shortcut.
                if (state.page != FamilyPage.HOME) {
                    Visual03IconButton("ic_single_arrow_left", "Назад к обзору семьи", { onAction(FamilyAction.Navigate(FamilyPage.HOME)) }, Modifier.testTag("family-back"), state.pending == null)
                }
                // The close button has no pending check, so it stays usable while a request is
                // outstanding.
                Visual03IconButton("ic_exit", "Закрыть семью", onClose, Modifier.testTag("donor-close"))
            }
            Row(Modifier.fillMaxWidth().weight(1f), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // For example, nickname "Nick" with playerId 7 gives "Nick [7]", and a null
                    // playerId gives "Nick" alone.
                    if (state.page != FamilyPage.HOME) Text("${state.nickname}${state.playerId?.let { " [$it]" }.orEmpty()}", color = Color(0xFFBEBEBE), fontSize = 11.sp, maxLines = 1)
                    // Permission, MemberOperation, Upgrade, ShopBuy, BuyTokens and Leave are
                    // parked in confirmation instead of being sent; every other action, such as
                    // Navigate, goes straight to onAction.
                    FamilyGuiContent(state, { action -> if (action is FamilyAction.Permission || action is FamilyAction.MemberOperation || action is FamilyAction.Upgrade || action is FamilyAction.ShopBuy || action is FamilyAction.BuyTokens || action == FamilyAction.Leave) confirmation = action else onAction(action) }, { editor = it }, catalog, visualCatalog)
                    state.message?.let { Text(it, Modifier.testTag("donor-error"), Color(0xFFFFADAD), fontSize = 12.sp, maxLines = 2) }
                }
                Column(Modifier.width(48.dp).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    IconButton({ onAction(FamilyAction.Navigate(FamilyPage.RANKS)) }, Modifier.size(48.dp).background(Color(0xFF303030), RoundedCornerShape(6.dp)).testTag("family-rail-home"), enabled = state.pending == null) { Icon(painterResource(R.drawable.ic_family_top_guild_users), "Обзор семьи") }
                    Spacer(Modifier.weight(1f))
                    // The invite button is shown only when ClientFamilyProtocol.allowed(state, 0)
                    // holds, and it is also disabled while financialUnknown is set.
                    if (ClientFamilyProtocol.allowed(state, 0)) IconButton({ inviteEditor = true }, Modifier.size(48.dp).background(Color(0xFF303030), RoundedCornerShape(6.dp)).testTag("family-invite"), enabled = state.pending == null && !state.financialUnknown) { Icon(painterResource(R.drawable.ic_line_profile), "Пригласить игрока") }
                    Box {
                        IconButton({ onAction(FamilyAction.Navigate(FamilyPage.NOTICES)) }, Modifier.size(48.dp).background(Color(0xFF303030), RoundedCornerShape(6.dp)).testTag("family-rail-notices"), enabled = state.pending == null) { Icon(painterResource(R.drawable.ic_bell_notices), "Уведомления") }
                        // Badge text is capped: 3 unread shows "3", 12 shows "9+", and 0 hides the
                        // badge.
                        if (state.unreadNotices > 0) Text(if (state.unreadNotices > 9) "9+" else state.unreadNotices.toString(), Modifier.align(Alignment.TopEnd).background(DonateRed, RoundedCornerShape(9.dp)).padding(horizontal = 4.dp, vertical = 2.dp).testTag("family-unread-notices"), Color.White, fontSize = 10.sp)
                    }
                    IconButton({ onAction(FamilyAction.Navigate(FamilyPage.RATING)) }, Modifier.size(48.dp).background(Color(0xFF303030), RoundedCornerShape(6.dp)).testTag("family-rail-rating"), enabled = state.pending == null) { Icon(painterResource(R.drawable.ic_ribbon_rating), "Рейтинг") }
                }
            }
        }
    }
    if (inviteEditor) {
        // The lambda returns true only for input that parses as an Int and for which
        // invitationCommand does not throw; "abc" gives null, so the result is false and
        // inviteEditor stays set.
        DonorTextEditor(FamilyEdit(rank = null, tokenAmount = true, title = "ID приглашаемого игрока"), { inviteEditor = false }, true) { text ->
            val id = text.toIntOrNull()?.takeIf { runCatching { ClientFamilyProtocol.invitationCommand(state, it); true }.getOrDefault(false) }
            // On success the invite moves from the ID editor to the confirmation step by swapping
            // the two flags.
            id != null && run {
                inviteEditor = false
                inviteId = id
                true
            }
        }
    }
    // The third argument rechecks invitationCommand against the current state, and confirming
    // clears inviteId before calling onInvite.
    inviteId?.let { id ->
        DonorConfirmation("Приглашение в семью", "Отправить приглашение игроку [$id]? Сервер проверит расстояние и доступ.", runCatching { ClientFamilyProtocol.invitationCommand(state, id); true }.getOrDefault(false), { inviteId = null }, { inviteId = null; onInvite(id) }, true)
    }
    // A tokenAmount edit becomes QuoteTokens, with unparseable text sent as 0; otherwise a
    // non-null rank gives RenameRank and a null rank gives Publish.
    editor?.let { edit ->
        DonorTextEditor(edit, { editor = null }, true) { text ->
            val action = if (edit.tokenAmount) FamilyAction.QuoteTokens(text.toIntOrNull() ?: 0)
                else edit.rank?.let { FamilyAction.RenameRank(it, text) } ?: FamilyAction.Publish(text)
            // The action is sent and the editor closed only when prepare does not throw, and that
            // success flag is returned to DonorTextEditor.
            runCatching { ClientFamilyProtocol.prepare(state, action) }.isSuccess.also { if (it) {
                onAction(action)
                editor = null
            } }
        }
    }
    confirmation?.let { action ->
        val title = when (action) {
            // The else branch covers Upgrade, the only remaining type that the content callback
            // parks here.
            FamilyAction.Leave -> "Выход из семьи"
            is FamilyAction.Permission -> "Доступ к действию"
            is FamilyAction.MemberOperation -> action.operation.title
            is FamilyAction.ShopBuy -> "Покупка предмета"
            is FamilyAction.BuyTokens -> "Покупка токенов"
            else -> "Улучшение семьи"
        }
        // The ShopBuy text uses single, so it throws unless exactly one shop entry has the
        // action's id.
        val body = when (action) {
            is FamilyAction.Permission -> "${ClientFamilyProtocol.permissionNames[action.column]}: разрешить с ранга ${action.minRank}?"
            is FamilyAction.MemberOperation -> "Игрок: ${action.name}. Действие выполнит сервер."
            FamilyAction.Leave -> "Покинуть семью «${state.name}»? Действие подтвердит сервер."
            is FamilyAction.ShopBuy -> ClientFamilyProtocol.shop.single { it.id == action.id }.let { "${it.title}: ${it.price} семейных токенов." }
            is FamilyAction.BuyTokens -> "${action.quote.count} токенов за ${action.quote.price} BC."
            else -> "Будет списана стоимость улучшения, установленная сервером, из денег семьи."
        }
        // The confirm button's enabled flag comes from running prepare again on the current state,
        // and confirming clears confirmation before the action goes to onAction.
        DonorConfirmation(title, body, runCatching { ClientFamilyProtocol.prepare(state, action); true }.getOrDefault(false), { confirmation = null }, { confirmation = null; onAction(action) }, true)
    }
}

/**
 * Draws one 84 by 48 dp clickable currency tile: blue selects the coin image, otherwise a star
 * icon is used, and the value is formatted with donateNumber.
 */
@Composable
private fun Family106Wallet(value: Int?, label: String, blue: Boolean, onClick: () -> Unit, enabled: Boolean) {
    Visual03Panel("bg_rectangle_gray_crb12", Modifier.width(84.dp).height(48.dp)) {
        Row(
            Modifier.fillMaxSize().heightIn(min = 48.dp).clickable(enabled = enabled, onClick = onClick).padding(5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (blue) Image(painterResource(R.drawable.gui106_coin), null, Modifier.size(24.dp))
            else Visual03Image("ic_money_star_2", null, Modifier.size(22.dp))
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(label, color = Color.LightGray, fontSize = 9.sp, maxLines = 1)
                // A null balance is shown as an em dash instead of a number.
                Text(value?.let(::donateNumber) ?: "—", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}
