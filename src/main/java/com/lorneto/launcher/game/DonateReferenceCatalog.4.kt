/*
 * Draws the home page of the donation screen as a row split into two equal-width halves. The left
 * half is a clickable pass poster. The right half stacks a cases panel over a row holding a coins
 * panel and a daily gift panel. Every size comes from the scaling helper read from
 * LocalDonateReference, usually with a Dp floor so panels stay legible when the scale is small.
 * Taps go to the caller's callbacks, and the cases panel is tappable only when ready is true and a
 * cases handler is given. The coins panel reads the first catalog package, and the gift panel
 * turns state.giftSeconds into a countdown caption.
 */
package com.lorneto.launcher.game

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.lorneto.launcher.R
import com.lorneto.launcher.core.game.DonateGuiState
import com.lorneto.launcher.core.game.DonateItem
import com.lorneto.launcher.core.game.Donor106ClientCatalog

// Home view of the donation screen: the pass panel beside a column that holds the cases
// panel above a row with the coins panel and the daily gift panel.

@Composable
fun DonateReferenceHome(
    data: List<DonateItem>,
    state: DonateGuiState,
    ready: Boolean,
    catalog: Donor106ClientCatalog,
    onPass: () -> Unit,
    onCases: (() -> Unit)?,
    onCoins: () -> Unit,
    onChoose: (DonateItem) -> Unit,
) {
    // m supplies the scale for the whole layout: m.dp converts a design-unit size into Dp, and
    // m.width is the width that the compact check tests.
    val m = LocalDonateReference.current
    // One gap is used between all cards, both across the row and down the right column. The 6.dp
    // floor keeps cards apart when 20 scaled units would fall below that.
    val cardGap = m.dp(20f).coerceAtLeast(6.dp)
    val width = m.width
    // Below 900.dp of width, the cases panel drops its subtitle so the two large headings keep
    // their room.
    val compact = width < 900.dp
    Row(
        Modifier.fillMaxSize().padding(top = m.dp(8f), bottom = m.dp(3f)).testTag("donate-reference-home"),
        horizontalArrangement = Arrangement.spacedBy(cardGap),
    ) {
        // Left half of the row. Together with the weight(1f) on the right column, it splits the
        // row evenly after the gap.
        ReferencePanel(
            Modifier.weight(1f).fillMaxHeight().testTag("donate-home-pass").clickable(role = Role.Button, onClick = onPass),
        ) {
            // Panel children are drawn in order, so the gradient lies beneath the cropped poster
            // and the text column is drawn last, on top of both.
            Box(
                Modifier.matchParentSize().background(Brush.linearGradient(listOf(
                    Color(0xFF173B3B), Color(0xFF302238), Color(0xFF122124),
                ))),
            )
            Image(
                painterResource(R.drawable.yankyzz_donate_pass_poster),
                null,
                Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // The heading column is anchored to the top center of the poster, with its padding
            // floored at 6.dp.
            Column(
                Modifier.align(Alignment.TopCenter).fillMaxWidth().padding(m.dp(23f).coerceAtLeast(6.dp)),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Each heading gets a fixed-height box floored in Dp, so the stacked headings keep
                // a minimum height on small screens instead of collapsing.
                ReferenceFittedText("ВСЕ НАГРАДЫ ›", Modifier.fillMaxWidth().height(m.dp(30f).coerceAtLeast(18.dp)), 24f, maxLines = 1)
                Spacer(Modifier.height(m.dp(22f).coerceAtLeast(6.dp)))
                // The pill label is clipped before the white background is applied, so the fill
                // takes the rounded shape. The padding that follows then insets the text inside
                // the pill.
                ReferenceFittedText(
                    "YANKYZZ ROLEPLAY",
                    Modifier
                        .width(m.dp(420f).coerceAtLeast(170.dp))
                        .height(m.dp(54f).coerceAtLeast(22.dp))
                        .clip(RoundedCornerShape(m.dp(40f)))
                        .background(Color.White)
                        .padding(horizontal = m.dp(12f), vertical = 0.dp),
                    28f,
                    color = Color(0xFF303030),
                    maxLines = 1,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(m.dp(30f).coerceAtLeast(6.dp)))
                ReferenceFittedText(
                    "BLACK PASS",
                    Modifier.fillMaxWidth().height(m.dp(130f).coerceAtLeast(42.dp)),
                    100f,
                    maxLines = 1,
                    bold = true,
                    textAlign = TextAlign.Center,
                )
            }
        }
        // Right half. The cases panel and the row below each take weight(1f), so they share the
        // column height equally after the gap.
        Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(cardGap)) {
            // Without a cases handler, the panel is still drawn but not clickable. The click
            // lambda uses a safe call because onCases is nullable.
            val cases = onCases != null
            ReferencePanel(
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .testTag("donate-home-cases")
                    .clickable(enabled = ready && cases, role = Role.Button, onClick = { onCases?.invoke() }),
            ) {
                Box(
                    Modifier.matchParentSize().background(
                        Brush.linearGradient(listOf(Color(0xFF202B31), Color(0xFF1C2125))),
                    ),
                )
                // The case art takes the right 49% of the width and 85% of the height, while the
                // text column spans 60% from the left, so the two can overlap a little.
                DonateDrawable(
                    R.drawable.client_img_case_auto,
                    Modifier.fillMaxWidth(0.49f).fillMaxHeight(0.85f).align(Alignment.CenterEnd),
                    true,
                )
                Column(
                    Modifier.fillMaxWidth(0.6f).padding(m.dp(25f)),
                    verticalArrangement = Arrangement.spacedBy(m.dp(15f)),
                ) {
                    ReferenceText("ДОСТУПНО СЕЙЧАС", Modifier.fillMaxWidth(), 29f, true, ReferenceMuted)
                    ReferenceText("КЕЙСЫ", Modifier.fillMaxWidth(), 60f, true)
                    if (!compact) {
                        ReferenceText(
                            "Награды и содержимое кейсов",
                            Modifier.fillMaxWidth(),
                            24f,
                            color = ReferenceMuted,
                        )
                    }
                }
                // The footer is pinned to the bottom of the panel. The background is applied
                // before the padding, so the translucent tint also covers the padded area.
                ReferenceText(
                    "Перейти ›",
                    Modifier
                        .fillMaxWidth()
                        .align(Alignment.BottomCenter)
                        .background(Color(0x333F4549))
                        .padding(m.dp(18f)),
                    28f,
                    true,
                    align = TextAlign.End,
                    shadow = true,
                )
            }
            // The bottom row splits evenly between the coins and gift panels, using the same card
            // gap.
            Row(
                Modifier.fillMaxWidth().weight(1f),
                horizontalArrangement = Arrangement.spacedBy(cardGap),
            ) {
                ReferencePanel(
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .testTag("donate-home-coins")
                        .clickable(role = Role.Button, onClick = onCoins),
                ) {
                    Box(
                        Modifier.matchParentSize().background(
                            Brush.verticalGradient(listOf(Color(0xFF3B2A12), Color(0xFF090909))),
                        ),
                    )
                    // The coin art is lifted 80 units off the bottom to leave room for the amount
                    // and price, which are pinned to the bottom-start corner.
                    DonateDrawable(R.drawable.gui106_coin_stack, Modifier.fillMaxSize().padding(bottom = m.dp(80f)), true)
                    Column(
                        Modifier.align(Alignment.BottomStart).padding(m.dp(20f)),
                        verticalArrangement = Arrangement.Top,
                    ) {
                        // Only the first catalog package is shown. With 500 coins, the headline is
                        // donateNumber(500) followed by YC. With an empty catalog, it falls back
                        // to the plain Y-COIN label and the top-up caption.
                        val cp = catalog.packages.firstOrNull()
                        val s = cp?.let { "${donateNumber(it.coins)} YC" } ?: "Y-COIN"
                        ReferenceText(s, Modifier.fillMaxWidth(), 47f, true, DonateGold)
                        val priceLabel = cp?.priceLabel ?: "Пополнить"
                        ReferenceText(priceLabel, Modifier.fillMaxWidth(), 28f, true)
                    }
                }
                // The gift panel has no clickable modifier, so the panel itself does not react to
                // taps.
                ReferencePanel(Modifier.weight(1f).fillMaxHeight().testTag("donate-gift")) {
                    Box(
                        Modifier.matchParentSize()
                            .background(Brush.verticalGradient(listOf(Color(0xFF4E1611), Color(0xFF221010)))),
                    )
                    // For example, 3725 seconds gives 3725/3600=1, 3725/60%60=2 and 3725%60=5, so
                    // the caption is 01:02:05. Hours are not wrapped, so 90000 shows 25:00:00.
                    // Null, zero or negative values show the unavailable caption instead.
                    val seconds = state.giftSeconds
                    val caption = if (seconds != null && seconds > 0) "%02d:%02d:%02d".format(
                        seconds / 3600,
                        seconds / 60 % 60,
                        seconds % 60,
                    ) else "Недоступно"
                    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
                        Column(
                            Modifier.fillMaxWidth().padding(m.dp(20f).coerceAtLeast(4.dp)),
                            verticalArrangement = Arrangement.Top,
                        ) {
                            ReferenceFittedText(
                                "ЕЖЕДНЕВНЫЙ",
                                Modifier.fillMaxWidth().height(m.dp(36f).coerceAtLeast(16.dp)),
                                30f,
                                ReferenceOrange,
                                maxLines = 1,
                            )
                            ReferenceFittedText(
                                "ПОДАРОК",
                                Modifier.fillMaxWidth().height(m.dp(61f).coerceAtLeast(20.dp)),
                                51f,
                                maxLines = 1,
                                bold = true,
                            )
                        }
                        // weight(1f) lets the daily case image fill whatever height is left
                        // between the titles and the fixed-height claim bar.
                        DonateDrawable(R.drawable.client_img_case_daily, Modifier.fillMaxWidth().weight(1f), true)
                        // The claim bar shows the countdown or the unavailable text. It is marked
                        // disabled in semantics and has no click handler, so tapping it does
                        // nothing.
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .height(m.dp(68f).coerceAtLeast(30.dp))
                                .background(Brush.horizontalGradient(listOf(Color(0xFFFA4C0A), Color(0xFFE42A08))))
                                .testTag("donate-gift-claim")
                                .semantics { disabled() },
                            contentAlignment = Alignment.Center,
                        ) {
                            // The caption fills the bar with 4.dp of side padding so it stays off
                            // the bar's edges.
                            ReferenceFittedText(
                                caption,
                                Modifier.fillMaxSize().padding(horizontal = 4.dp),
                                30f,
                                maxLines = 1,
                            )
                        }
                    }
                }
            }
        }
    }
}
