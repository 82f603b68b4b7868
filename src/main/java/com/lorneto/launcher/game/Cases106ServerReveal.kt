/*
 * Draws the case-opening reel whose last card is the award the server reported, positioned by an
 * external progress value from 0 to 1. The first server result is looked up among the case's
 * awards, and the other awards cycle as filler cards before it. Only a few cards near the current
 * reel position are composed, each shifted horizontally so the card at the current position sits
 * under a fixed pointer. Once progress is effectively complete, the final card gets a rarity
 * border, a slight scale-up and its own test tag.
 */
package com.lorneto.launcher.game

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorneto.launcher.core.game.CaseAward
import com.lorneto.launcher.core.game.CasesState
import com.lorneto.launcher.core.game.Donor106ClientCatalog
import com.lorneto.launcher.core.game.InventoryDefinition
import com.lorneto.launcher.core.game.caseAward
import kotlin.math.floor
import kotlin.ranges.coerceIn

@Composable
internal fun Cases106ServerReveal(s: CasesState, progress: Float, catalog: Donor106ClientCatalog, inventory: Map<Int, InventoryDefinition>) {
    // Nothing is drawn until at least one result exists, and only the first result id is shown.
    val winning = s.results.firstOrNull() ?: return
    // If the id is not among the case's awards, a placeholder with spray 0 lets the reel still end
    // on a card.
    val winner = s.awards.firstOrNull { it.id == winning } ?: CaseAward(winning, "Награда #$winning", 0)
    // With no awards, the filler repeats the winner, which also keeps the later `% pool.size` from
    // dividing by zero.
    val pool = s.awards.ifEmpty { listOf(winner) }
    // A font scale above 1.15 gets the taller reel.
    val largeFont = LocalDensity.current.fontScale > 1.15f
    Column(
        Modifier
            .fillMaxWidth()
            .testTag("cases-server-reveal")
            .semantics {
                // Progress is exposed to accessibility services as a 0 to 1 range, and the winning
                // id goes into the content description.
                progressBarRangeInfo = ProgressBarRangeInfo(progress, 0f..1f)
                contentDescription = "Подтверждённый сервером результат: $winning"
            },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The header changes only when progress reaches 1, while the highlight below starts at
        // 0.999.
        Text(if (progress < 1f) "ОТКРЫТИЕ КЕЙСА" else "СЕРВЕР ПОДТВЕРДИЛ НАГРАДУ", color = Color.White, fontSize = 12.sp, modifier = Modifier.padding(bottom = 6.dp))
        BoxWithConstraints(
            Modifier
                .fillMaxWidth()
                .height(if (largeFont) 196.dp else 164.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Color(0xFF16191D))
                .border(1.dp, Color(0xFF4B4F55), RoundedCornerShape(8.dp)),
        ) {
            // For example, a 400dp box gives 192dp cards, and a 250dp box is raised to the 148dp
            // minimum.
            val cardWidth = (maxWidth * .48f).coerceIn(148.dp, 280.dp)
            val density = LocalDensity.current
            val cardWidthPx = with(density) { cardWidth.toPx() }
            val trackWidthPx = with(density) { (maxWidth - cardWidth).toPx() }
            // The winner always occupies slot 12, so twelve filler cards pass before it.
            val stopIndex = 12
            // With progress 0.5, travel is 6 and slots 4 through 8 are composed.
            val travel = progress.coerceIn(0f, 1f) * stopIndex
            val first = floor(travel).toInt()
            // Only the slots around the current reel position are composed.
            for (index in (first - 2)..(first + 2)) {
                // Near the end, slots past 12 are dropped, so at full progress only slots 10 to 12
                // remain.
                if (index !in 0..stopIndex) continue
                // Filler slots cycle through the pool, so slot 5 of a 3-award pool shows award 2.
                val stripeAward = if (index == stopIndex) winner else pool[index % pool.size]
                val visual = catalog.caseAward(s.selected, stripeAward)
                val reward = visual?.reward(stripeAward)
                // The 0.999 threshold makes progress values within floating-point error of 1 count
                // as finished.
                val isWinning = index == stopIndex && progress >= .999f
                // Tests can find the final card by the winning id once it is highlighted, and by
                // slot index before that.
                val baseTestTag = if (isWinning) Modifier.testTag("cases-winning-$winning") else Modifier.testTag("cases-reel-slot-$index")
                Cases106RewardCard(
                    stripeAward.name,
                    stripeAward.spray,
                    Modifier
                        .width(cardWidth)
                        .fillMaxHeight()
                        .padding(vertical = 8.dp)
                        .graphicsLayer {
                            // Each slot is one card width plus 8dp from the next, and half the
                            // leftover track centres slot `travel` in the box: at travel 6, slot 6
                            // is centred and slot 7 starts one step to its right.
                            translationX = ((index.toFloat() - travel) * (8.dp.toPx() + cardWidthPx)) + trackWidthPx / 2f
                            if (isWinning) {
                                scaleX = 1.02f
                                scaleY = 1.02f
                            }
                        }
                        .then(
                            if (isWinning) {
                                // The border colour follows the reward's rarity, which may be null
                                // when the catalog has no visual for it.
                                Modifier.border(
                                    2.dp,
                                    rewardRarityColor(reward?.rarity),
                                    RoundedCornerShape(6.dp),
                                )
                            } else {
                                Modifier
                            },
                        )
                        .then(baseTestTag),
                    visual = reward,
                    inventory = inventory,
                    compact = true,
                )
            }
            // The pointer sits at the top centre, over the card that the translation above places
            // at the current reel position.
            Text("▼", color = Color.White, fontSize = 17.sp, modifier = Modifier.align(Alignment.TopCenter).testTag("cases-reel-pointer"))
        }
        Text("Результат определён сервером", color = Color.LightGray, fontSize = 11.sp, modifier = Modifier.padding(top = 5.dp))
    }
}
