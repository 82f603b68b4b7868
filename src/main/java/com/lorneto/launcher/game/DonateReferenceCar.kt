/*
 * Renders one car product in the donate shop. The left 39% column holds the name, the description,
 * four stat bars and a colour button. The right side shows the product art tinted by the chosen
 * colour, plus a buy button. The price comes from state.price for the item and colour. A saveable
 * flag toggles a colour-picker overlay: the colour button flips it and a back press clears it.
 * Colour choices go out through onColor and purchases through onBuy, so the caller owns the
 * selected colour and the buying logic.
 */
package com.lorneto.launcher.game

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.lorneto.launcher.core.game.DonateCarColor
import com.lorneto.launcher.core.game.DonateGuiState
import com.lorneto.launcher.core.game.DonateItem

@Composable
fun DonateReferenceCar(
    item: DonateItem,
    state: DonateGuiState,
    color: DonateCarColor,
    colors: List<DonateCarColor>,
    ready: Boolean,
    onColor: (DonateCarColor) -> Unit,
    onBuy: () -> Unit,
) {
    // Every size goes through m.dp, with coerceAtLeast floors, so the layout keeps usable minimum
    // sizes at small scales.
    val m = LocalDonateReference.current
    // Saveable, so an open picker survives configuration changes; the BackHandler at the end also
    // closes it.
    var showColors by rememberSaveable { mutableStateOf(false) }
    // A missing limits entry defaults to 1, so only an explicit 0 blocks buying. For example, with
    // no entry for item.id, 1 != 0 holds and the result depends only on ready and
    // purchaseSupported.
    val buyable = ready && item.purchaseSupported && (state.limits[item.id] ?: 1) != 0
    Box(Modifier.fillMaxSize().testTag("donate-car-preview")) {
        Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(m.gap)) {
            // The picker overlay below uses the same .39f fraction, so it lines up exactly under
            // this column.
            Column(Modifier.fillMaxWidth(.39f).fillMaxHeight(), verticalArrangement = Arrangement.Top) {
                // Only this part scrolls and it takes the leftover height through weight(1f), so
                // the colour button below stays pinned at the column bottom.
                Column(
                    Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).testTag("donate-car-information"),
                    verticalArrangement = Arrangement.spacedBy(m.dp(25f).coerceAtLeast(6.dp)),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Blank parts are filtered out before joining, so an empty subtitle leaves no
                    // trailing empty line.
                    ReferenceText(
                        donateText(listOf(item.title, item.subtitle).filter(String::isNotBlank).joinToString("\n")),
                        Modifier.testTag("donate-car-name"),
                        73f,
                        bold = true,
                        maxLines = 4
                    )
                    // The description is skipped entirely when blank, so it takes no space in the
                    // column spacing.
                    if (item.description.isNotBlank()) ReferenceText(donateText(item.description), size = 25f, color = ReferenceMuted, maxLines = 6)
                    ReferencePanel(Modifier.fillMaxWidth().testTag("donate-car-statistics")) {
                        Column(
                            Modifier.fillMaxWidth().padding(m.dp(25f).coerceAtLeast(8.dp)),
                            verticalArrangement = Arrangement.spacedBy(m.dp(26f).coerceAtLeast(10.dp))
                        ) {
                            // The labels, the maxima, the unit suffixes and item.specs are all
                            // read by the same index, so their order must match.
                            listOf("Макс. скорость", "Ускорение", "Вместимость", "Багажник")
                                .forEachIndexed { index, label ->
                                    // Bar fill is the spec value relative to a fixed per-stat maximum
                                    val max = listOf(450f, 20f, 10f, 1300f)[index]
                                    // getOrNull makes a specs list shorter than four show a dash
                                    // and an empty bar instead of failing.
                                    val raw = item.specs.getOrNull(index)
                                    // The suffix is appended to the raw number; capacity and boot
                                    // have no unit, so only the number appears for them.
                                    val value = raw?.let { "$it${listOf(" км/ч", " с", "", "")[index]}" } ?: "—"
                                    // For example, a top speed of 225 gives 225 / 450 = 0.5, a
                                    // half-filled bar. Values above the maximum clamp to a full
                                    // bar, and a missing value gives 0.
                                    val progress = raw?.div(max)?.coerceIn(0f, 1f) ?: 0f
                                    Column(verticalArrangement = Arrangement.spacedBy(m.dp(6f))) {
                                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                            ReferenceText(label, Modifier.weight(1f), 33f, maxLines = 2)
                                            ReferenceText(value, size = 33f, maxLines = 1)
                                        }
                                        // The dark track spans the full width and the white inner
                                        // box fills the progress fraction of it.
                                        Box(
                                            Modifier.fillMaxWidth().height(m.dp(13f).coerceAtLeast(3.dp))
                                                .background(Color(0xFF292929L), RoundedCornerShape(10.dp))
                                        ) {
                                            Box(Modifier.fillMaxWidth(progress).fillMaxHeight().background(Color.White, RoundedCornerShape(10.dp)))
                                        }
                                    }
                                }
                        }
                    }
                }
                // Tapping toggles the overlay rather than only opening it, and it is disabled
                // until ready.
                ReferencePanel(
                    Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("donate-color-open")
                        .clickable(enabled = ready, role = Role.Button) { showColors = !showColors }
                ) {
                    Row(
                        Modifier.fillMaxWidth().padding(m.dp(18f)),
                        horizontalArrangement = Arrangement.spacedBy(m.dp(28f).coerceAtLeast(8.dp)),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The swatch shows the current colour, with grey as the fallback when
                        // displayColor is null.
                        Box(
                            Modifier.size(m.dp(86f).coerceAtLeast(25.dp))
                                .background(Color(color.displayColor ?: 0xFF555555L), RoundedCornerShape(m.dp(18f)))
                                .border(1.dp, Color(0xFF666666L), RoundedCornerShape(m.dp(18f)))
                        )
                        ReferenceText("Цвет", Modifier.weight(1f), 33f)
                        Icon(Icons.Default.ChevronRight, null, Modifier.size(m.dp(45f).coerceAtLeast(20.dp)), Color.White)
                    }
                }
            }
            Box(Modifier.weight(1f).fillMaxHeight()) {
                // The bottom padding keeps the art clear of the price and buy column anchored at
                // the bottom end.
                DonateProductArt(item, Modifier.fillMaxSize().padding(bottom = m.dp(145f).coerceAtLeast(55.dp)), color = color)
                Column(Modifier.align(Alignment.BottomEnd).width(m.dp(440f).coerceAtLeast(138.dp)), horizontalAlignment = Alignment.End) {
                    // The base price appears muted above the button only when the colour-dependent
                    // price differs from it.
                    if (state.price(item, color) != item.basePrice)
                        ReferenceText("${donateNumber(item.basePrice)} YC", size = 27f, color = ReferenceMuted)
                    // The button always draws green, but clicks reach onBuy only when buyable.
                    Box(
                        Modifier.fillMaxWidth().height(m.dp(132f).coerceAtLeast(48.dp))
                            .background(ReferenceGreen, RoundedCornerShape(m.dp(22f)))
                            .testTag("donate-buy")
                            .clickable(enabled = buyable, role = Role.Button, onClick = onBuy),
                        contentAlignment = Alignment.Center
                    ) { ReferenceText("${donateNumber(state.price(item, color))} YC", size = 40f, bold = true) }
                }
            }
        }
        // The overlay is drawn after the Row inside the same Box, so it sits on top of the left
        // column's bottom, including the colour button.
        if (showColors) {
            ReferencePanel(
                Modifier.align(Alignment.BottomStart).fillMaxWidth(.39f).background(Color(0xFF202020L)).testTag("donate-color-picker")
            ) {
                LazyRow(
                    Modifier.fillMaxWidth().padding(6.dp).testTag("donate-colors"),
                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // Items are keyed by gameColor, so each entry in colors needs a distinct
                    // gameColor.
                    items(colors, { it.gameColor }) {
                        val metrics = LocalDonateReference.current
                        // Selection compares gameColor, not object identity, so an equal colour
                        // from another list instance still shows as selected.
                        val selected = it.gameColor == color.gameColor
                        // The selected swatch is 62 with no top padding, and the others are 44
                        // with 18 top padding. Since 62 − 44 = 18, all swatches share a bottom
                        // edge unless the dp floors kick in. Picking a swatch only calls onColor
                        // and leaves the picker open.
                        Box(
                            Modifier
                                .padding(
                                    bottom = metrics.dp(8f).coerceAtLeast(0.dp),
                                    top = metrics.dp(if (selected) 0f else 18f).coerceAtLeast(0.dp)
                                )
                                .size(metrics.dp(if (selected) 62f else 44f).coerceAtLeast(if (selected) 25.dp else 20.dp))
                                .background(
                                    Color(it.displayColor ?: 0xFF555555L),
                                    RoundedCornerShape(metrics.dp(18f).coerceAtLeast(8.dp))
                                )
                                .border(
                                    if (selected) 2.dp else 1.dp,
                                    Color(if (selected) 0xFF6F7AF8L else 0xFF666666L),
                                    RoundedCornerShape(metrics.dp(18f).coerceAtLeast(8.dp))
                                )
                                .clickable(enabled = ready, role = Role.Button) { onColor(it) }
                        )
                    }
                }
            }
        }
    }
    // The handler is active only while the picker is shown, so otherwise back presses pass to
    // outer handlers.
    BackHandler(showColors) { showColors = false }
}
