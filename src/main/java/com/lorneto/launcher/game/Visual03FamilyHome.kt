/*
 * Draws a family menu home screen: an optional full-width members button above a row of five
 * picture tiles, each sending a FamilyAction.Navigate for its page through onAction.
 * Family106HomeLayout sizes the columns from the available width and passes state and onAction
 * down to each Family106HomeTile, which sizes its artwork and label from its own measured box.
 * Every button and tile reads state.pending and stops accepting taps while it is non-null, so no
 * second navigation can start until the pending one clears.
 */
package com.lorneto.launcher.game

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorneto.launcher.R
import com.lorneto.launcher.core.game.FamilyAction
import com.lorneto.launcher.core.game.FamilyMenuState
import com.lorneto.launcher.core.game.FamilyPage

/**
 * tileHeight sets the height of the whole tile row; the stacked tiles in the two right columns
 * split it, less one gap.
 */
@Composable
fun Family106HomeLayout(
    state: FamilyMenuState,
    onAction: (FamilyAction) -> Unit,
    showLegacyShortcut: Boolean = true,
    tileHeight: Dp = 280.dp,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The button is disabled with the same pending check as the tiles, so the whole menu locks
        // together.
        if (showLegacyShortcut) {
            Visual03Button(
                label = "Участники",
                onClick = { onAction(FamilyAction.Navigate(FamilyPage.MEMBERS)) },
                background = "bg_button_cancel_actual_style",
                enabled = state.pending == null,
                modifier = Modifier.fillMaxWidth().testTag("family-home-${FamilyPage.MEMBERS.name}"),
            )
        }
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            val rowWidth = this.maxWidth
            // Three columns at 28% take 84% of the width, and the padding takes 6.6%, so
            // SpaceBetween splits the remaining 9.4% into two equal gaps between the columns,
            // about 4.7% each.
            val columnWidth = rowWidth * 0.28f
            // The gap scales with the row height: at the default 280dp it is 20dp, leaving each
            // stacked tile (280 - 20) / 2 = 130dp tall.
            val columnGap = tileHeight / 14
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(tileHeight)
                    .padding(
                        start = rowWidth * 0.020f,
                        end = rowWidth * 0.046f,
                    ),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // The quests tile alone spans the full row height, while the other four share
                // their column through equal weights.
                Family106HomeTile(FamilyPage.QUESTS, R.drawable.client_img_info_book, state, onAction, Modifier.width(columnWidth).fillMaxHeight())
                Column(
                    modifier = Modifier.width(columnWidth).fillMaxHeight(),
                    verticalArrangement = Arrangement.spacedBy(columnGap),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Family106HomeTile(FamilyPage.CARS, R.drawable.client_img_car_blue, state, onAction, Modifier.weight(1f).fillMaxWidth())
                    Family106HomeTile(FamilyPage.SHOP, R.drawable.client_img_shop, state, onAction, Modifier.weight(1f).fillMaxWidth())
                }
                Column(
                    modifier = Modifier.width(columnWidth).fillMaxHeight(),
                    verticalArrangement = Arrangement.spacedBy(columnGap),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Family106HomeTile(FamilyPage.UPGRADES, R.drawable.client_img_exp, state, onAction, Modifier.weight(1f).fillMaxWidth())
                    Family106HomeTile(FamilyPage.RATING, R.drawable.client_img_rating, state, onAction, Modifier.weight(1f).fillMaxWidth())
                }
            }
        }
    }
}

@Composable
private fun Family106HomeTile(
    page: FamilyPage,
    image: Int,
    state: FamilyMenuState,
    onAction: (FamilyAction) -> Unit,
    modifier: Modifier,
) {
    BoxWithConstraints(modifier) {
        // The background is drawn first and matches the tile's measured size; the quests tile uses
        // a different background name from the four smaller tiles.
        Visual03Image(if (page == FamilyPage.QUESTS) "bg_families_main_item" else "bg_families_main_item_little", null, Modifier.matchParentSize(), false)
        val tileHeight = maxHeight
        // Below 180dp of width the label drops from 14sp to 12sp, so the longer names still fit in
        // two lines.
        val compactLabel = maxWidth < 180.dp
        val largeText = LocalDensity.current.fontScale > 1.15f
        val isQuestTile = page == FamilyPage.QUESTS
        // Vertical centre of the illustration as a fraction of the tile height; raised on small tiles with large fonts.
        val artworkCenterRatio = if (largeText && !isQuestTile) 0.33f else 0.40f
        // Only the non-quest branch is scaled, because the multiplication binds inside the else
        // branch. A 200dp-wide small tile with large fonts gets minOf(71.4dp, 72dp) * 0.80 =
        // 57.12dp.
        val artworkSize = if (isQuestTile) minOf(maxWidth * 0.536f, 140.dp) else minOf(maxWidth * 0.357f, 72.dp) * if (largeText) 0.80f else 1.0f
        Box(
            modifier = Modifier.fillMaxSize().testTag("family-home-${page.name}").clickable(enabled = state.pending == null, role = Role.Button) { onAction(FamilyAction.Navigate(page)) },
            contentAlignment = Alignment.TopStart,
        ) {
            // The offset subtracts half the artwork size so its centre, not its top edge, lands at
            // artworkCenterRatio. For a 130dp tile with 71.4dp art: 130 * 0.40 - 35.7 = 16.3dp.
            Image(painterResource(image), contentDescription = null, modifier = Modifier.align(Alignment.TopCenter).offset(y = tileHeight * artworkCenterRatio - artworkSize / 2).size(artworkSize))
            // Any page not matched explicitly, RATING included, falls to the rating label. The
            // bottom padding is a share of the tile height, 16% for quests and 12% for the others.
            Text(
                text = when (page) { FamilyPage.QUESTS -> "СЕМЕЙНЫЕ КВЕСТЫ"; FamilyPage.CARS -> "АВТОПАРК"; FamilyPage.SHOP -> "МАГАЗИН ТОВАРОВ"; FamilyPage.UPGRADES -> "УЛУЧШЕНИЕ СЕМЬИ"; else -> "РЕЙТИНГ СЕМЬИ" },
                color = Color.White,
                fontSize = if (compactLabel) 12.sp else 14.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                maxLines = 2,
                modifier = Modifier.align(Alignment.BottomCenter).padding(horizontal = 6.dp).padding(bottom = tileHeight * if (page == FamilyPage.QUESTS) 0.16f else 0.12f),
            )
        }
    }
}

/**
 * Shows the members button and keeps the 280dp default row height.
 */
@Composable
fun Visual03FamilyHome(state: FamilyMenuState, onAction: (FamilyAction) -> Unit) {
    Family106HomeLayout(state, onAction, showLegacyShortcut = true)
}
