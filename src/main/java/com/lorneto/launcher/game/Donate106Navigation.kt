/*
 * Builds the header and footer navigation bars of a shop screen in Compose. The header has four
 * page tabs between wrap-around arrow buttons, two wallet buttons placed by a custom Layout, and a
 * close button. The footer has one tab per shelf from DonateShopPresentation, with its own
 * wrap-around arrows. Every piece reads its sizes from LocalDonate106, which a caller must
 * provide. Neither bar keeps a selection of its own: the current page or shelf comes in as a
 * parameter, and each tab or arrow reports a target through onPage or onSelect, so the highlight
 * moves only when the caller passes the new value back in.
 */
package com.lorneto.launcher.game

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.lorneto.launcher.core.game.DonateGuiState
import com.lorneto.launcher.core.game.DonateShopPresentation

/**
 * A tab is highlighted when its target equals `page`, so a page value not in the list highlights
 * no tab. The arrows then count from the first tab, because the index lookup is coerced to 0.
 * Clicking a tab calls onPage even when that tab is already selected.
 */
@Composable
internal fun Donate106Header(
    state: DonateGuiState,
    page: Int,
    detail: Boolean,
    onPage: (Int) -> Unit,
    onRubles: () -> Unit,
    onCoins: () -> Unit,
    onClose: () -> Unit,
    canNavigate: Boolean,
    modifier: Modifier = Modifier
) {
    // Throws IllegalStateException unless a caller provides LocalDonate106, so this header works
    // only inside that provider.
    val layout = checkNotNull(LocalDonate106.current)
    // Each pair holds a page number and a tab label. The list order sets the tabs from left to
    // right and the order the arrows step through.
    val pages = listOf(
        10 to "\u0422\u043E\u0432\u0430\u0440\u044B",
        11 to "\u0423\u0441\u043B\u0443\u0433\u0438",
        12 to "EXAMPLE PASS",
        13 to "\u041A\u0435\u0439\u0441\u044B"
    )
    // Page 13 opens only while navigation is allowed, from its tab and from both arrows.
    fun reachable(target: Int) = target != 13 || canNavigate
    // BoxWithConstraints exposes maxWidth, which sizes the tab area and also the width the wallet
    // Layout reports. The bar is at least 48.dp tall so the touch areas keep that height, while
    // the drawn strips use navigationHeight exactly.
    BoxWithConstraints(
        modifier
            .fillMaxWidth()
            .height(maxOf(48.dp, layout.navigationHeight))
    ) {
        // The tab strip takes a little under half of the header width.
        val tabsWidth = maxWidth * 0.44444448f
        // The strip, the tab row and both arrows are placed inside this box, so the arrows align
        // to the edges of the tab area rather than the whole header.
        Box(
            Modifier
                .width(tabsWidth)
                .fillMaxHeight()
                .align(Alignment.TopStart),
            contentAlignment = Alignment.TopStart
        ) {
            // The gray strip is inset by 20 design units on each side, the same width the arrows
            // get, so the arrows sit in that margin beside the strip.
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = layout.dp(20f))
                    .height(layout.navigationHeight)
            ) {
                Donate106Surface(
                    "bg_solid_gray_crb7",
                    Modifier.matchParentSize()
                )
            }
            // The row uses the same 20-unit inset as the strip, and each tab has weight 1, so the
            // four tabs split the strip width equally.
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = layout.dp(20f))
                    .fillMaxHeight(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                pages.forEachIndexed { index, (target, label) ->
                    val selected = page == target
                    // The click is disabled when reachable(target) is false, so the tab is inert
                    // while blocked, though it still draws and still reports its selected state.
                    Box(
                        Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .testTag("donate-header-$target")
                            .semantics {
                                this.selected = selected
                            }
                            .clickable(
                                enabled = reachable(target),
                                role = Role.Tab
                            ) { onPage(target) }
                    ) {
                        // Only the outer corners of the end tabs are rounded, so a highlighted end
                        // tab follows the strip outline. These are raw dp, not scaled through
                        // layout.dp.
                        val left = if (index == 0) 7.dp else 0.dp
                        // The literal 3 matches the last tab only while pages holds four entries.
                        val right = if (index == 3) 7.dp else 0.dp
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(layout.navigationHeight)
                                .clip(
                                    RoundedCornerShape(
                                        topStart = 0.dp,
                                        topEnd = 0.dp,
                                        bottomEnd = right,
                                        bottomStart = left
                                    )
                                )
                                .background(
                                    if (selected) {
                                        DonateRed
                                    } else {
                                        Color.Transparent
                                    }
                                ),
                            contentAlignment = Alignment.Center
                        ) {
                            Donate106FittedLabel(
                                label.uppercase(),
                                layout.headerText,
                                Modifier.fillMaxSize(),
                                if (selected) {
                                    Color.White
                                } else {
                                    Donate106Colors.Inactive
                                },
                                2
                            )
                        }
                    }
                }
            }
            // indexOfFirst returns -1 for an unknown page, and coerceAtLeast turns that into 0.
            // Adding pages.size before the modulo keeps the index non-negative: from index 0, (0 -
            // 1 + 4) % 4 = 3 wraps to the last tab. A blocked target is not skipped, so the click
            // does nothing. From page 10 with canNavigate false, the left target is 13, which is
            // blocked, and the page stays at 10.
            Donate106NavArrow(
                resource = "ic_left_arrow_7_13",
                label = "\u041F\u0440\u0435\u0434\u044B\u0434\u0443\u0449\u0430\u044F \u0432\u043A\u043B\u0430\u0434\u043A\u0430",
                onClick = {
                    val currentIndex = pages
                        .indexOfFirst { (item) -> item == page }
                        .coerceAtLeast(0)
                    val next = pages[
                        (currentIndex - 1 + pages.size) %
                            pages.size
                    ].first
                    if (reachable(next)) onPage(next)
                },
                tag = "donate-header-left",
                modifier = Modifier.align(Alignment.TopStart),
                width = layout.dp(20f),
                height = layout.navigationHeight
            )
            // (3 + 1) % 4 = 0 wraps from the last tab to the first. From page 12 with canNavigate
            // false, the next target is 13 and the click is ignored, so the right arrow stops at
            // 12 while navigation is blocked.
            Donate106NavArrow(
                resource = "ic_right_arrow_w7_h13",
                label = "\u0421\u043B\u0435\u0434\u0443\u044E\u0449\u0430\u044F \u0432\u043A\u043B\u0430\u0434\u043A\u0430",
                onClick = {
                    val currentIndex = pages
                        .indexOfFirst { (item) -> item == page }
                        .coerceAtLeast(0)
                    val next = pages[(currentIndex + 1) % pages.size].first
                    if (reachable(next)) onPage(next)
                },
                tag = "donate-header-right",
                modifier = Modifier.align(
                    Alignment.TopEnd
                ),
                width = layout.dp(20f),
                height = layout.navigationHeight,
                end = true
            )
        }
        // A custom Layout places the two wallet buttons at fixed steps instead of measuring their
        // widths into a row.
        Layout(
            content = {
                Donate106Wallet(
                    state.rubles,
                    "\u20BD",
                    false,
                    onRubles,
                    "donate-rubles",
                    Modifier
                )
                Donate106Wallet(
                    state.coins,
                    "YC",
                    true,
                    onCoins,
                    "donate-coins",
                    Modifier
                )
            },
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight()
        ) { measurables, constraints ->
            // Converts design units to whole pixels.
            val dimension: (Float) -> Int = { value ->
                layout.dp(value).roundToPx()
            }
            // This is the horizontal step per wallet, not its measured width. A wallet wider than
            // 139 units reaches into the next one's slot.
            val widthPx = dimension(139f)
            val gap = dimension(10f)
            val start = dimension(11f)
            // Each wallet is measured with min width 0 and unbounded max width, so it takes its
            // natural width. The parent height constraints are kept.
            val placeables = measurables.map {
                it.measure(
                    constraints.copy(
                        minWidth = 0,
                        maxWidth = Constraints.Infinity
                    )
                )
            }
            val top = dimension(0f)
            // The Layout is as tall as the tallest wallet, or 0 when there are no placeables.
            val height = placeables.maxOfOrNull { it.height }
                ?: dimension(0f)
            // The reported width is the tab area's width, not the full header width.
            layout(
                tabsWidth.roundToPx(),
                height
            ) {
                // Trace in design units: the first wallet is placed at x = 11 and the second at 11
                // + 139 + 10 = 160. Both use top 0.
                var x = start
                placeables.forEachIndexed { index, placeable ->
                    placeable.place(x, top)
                    x += widthPx +
                        gap +
                        if (index == placeables.lastIndex) start
                        else 0
                }
            }
        }
        // The touch square is at least 48.dp and sits at the header's top end. The icon is drawn
        // at navigationHeight in the top-end corner, so any extra touch area extends left and down
        // from it.
        Box(
            Modifier
                .size(maxOf(48.dp, layout.navigationHeight))
                .align(Alignment.TopEnd)
                .testTag("donate-close")
                .clickable(role = Role.Button, onClick = onClose)
        ) {
            DonateDrawable(
                DonateArtworkResources.find("ic_exit"),
                Modifier
                    .size(layout.navigationHeight)
                    .align(Alignment.TopEnd),
                true
            )
        }
    }
}

/**
 * One clickable wallet is two joined panels: the formatted amount with a plus icon, then the
 * currency label. `gold` only picks which plus artwork is shown. The minimum height of 48.dp keeps
 * the touch area at least that tall.
 */
@Composable
private fun Donate106Wallet(
    value: Int,
    label: String,
    gold: Boolean,
    onClick: () -> Unit,
    tag: String,
    modifier: Modifier
) {
    val layout = checkNotNull(LocalDonate106.current)
    Box(
        modifier
            .heightIn(min = maxOf(48.dp, layout.navigationHeight))
            .testTag(tag)
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.TopCenter
    ) {
        // The 10-unit start padding leaves room for the plus icon, which is shifted left by the
        // same amount.
        Row(
            Modifier
                .height(layout.navigationHeight)
                .padding(start = layout.dp(10f)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            DonatePanel(
                "bg_rectangle_gray_crbl5",
                Modifier.height(layout.navigationHeight)
            ) {
                // The 14-unit start padding keeps the number clear of the half of the plus icon
                // that overlaps the panel.
                Donate106Label(
                    donateNumber(value),
                    Modifier
                        .align(Alignment.Center)
                        .padding(
                            start = layout.dp(14f),
                            end = layout.dp(3f)
                        ),
                    layout.sp(9f),
                    maxLines = 1
                )
                // The icon is 20 units wide, centered vertically at the panel's start, and moved
                // left by 10 units. Its center therefore sits on the panel's left edge and half of
                // it hangs outside into the row padding.
                DonateDrawable(
                    DonateArtworkResources.find(
                        if (gold) {
                            "ic_plus_yellow"
                        } else {
                            "ic_plus_red_20"
                        }
                    ),
                    Modifier
                        .size(layout.dp(20f))
                        .align(Alignment.CenterStart)
                        .offset(
                            x = -layout.dp(10f)
                        ),
                    true
                )
            }
            // The second panel holds only the currency text passed in as `label`.
            DonatePanel(
                "bg_rectangle_blue_crbr5",
                Modifier.height(layout.navigationHeight)
            ) {
                Donate106Label(
                    label,
                    Modifier
                        .align(Alignment.Center)
                        .padding(
                            horizontal = layout.dp(4f)
                        ),
                    layout.sp(8f),
                    maxLines = 1
                )
            }
        }
    }
}

/**
 * The footer differs from the header in two ways. Its shelves come from DonateShopPresentation
 * rather than a local list, and there is no reachability check, so every shelf tab and both arrows
 * always call onSelect.
 */
@Composable
internal fun Donate106Footer(
    shelf: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    val layout = checkNotNull(LocalDonate106.current)
    // The list is rebuilt on each recomposition. It gives index lookups and lastIndex for the tabs
    // and arrows, and its order sets both the tab order and the arrow cycle. The arrow handlers
    // take a modulo by its size, so they need at least one shelf.
    val shelves = DonateShopPresentation.shelves.toList()
    Box(
        modifier
            .fillMaxWidth()
            .height(maxOf(48.dp, layout.navigationHeight))
    ) {
        // The strip is inset on both sides by navigationHeight, which is also the arrow width, so
        // the arrows fill that margin. It is bottom-aligned, so any height above navigationHeight
        // sits above the strip.
        Box(
            Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = layout.navigationHeight
                )
                .height(layout.navigationHeight)
                .align(Alignment.BottomCenter),
            contentAlignment = Alignment.TopStart
        ) {
            Donate106Surface(
                "bg_solid_gray_crt7",
                Modifier.matchParentSize()
            )
        }
        // The tabs fill the full bar height, so the touch area includes the space above the strip.
        // Each tab's drawn box is aligned to the bottom.
        Row(
            Modifier
                .fillMaxSize()
                .padding(
                    horizontal = layout.navigationHeight
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            shelves.forEachIndexed { index, (target, label) ->
                val selected = shelf == target
                Box(
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .testTag("donate-category-$target")
                        .semantics {
                            this.selected = selected
                        }
                        .clickable(role = Role.Tab) {
                            onSelect(target)
                        }
                ) {
                    val left = if (index == 0) 7.dp else 0.dp
                    // This uses lastIndex, so the rounded corner follows the list size.
                    val right = if (index == shelves.lastIndex) {
                        7.dp
                    } else {
                        0.dp
                    }
                    // Only the top corners are passed, so the bottom corners stay square where the
                    // tab meets the strip's bottom edge.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(layout.navigationHeight)
                            .align(Alignment.BottomCenter)
                            .clip(
                                RoundedCornerShape(
                                    topStart = left,
                                    topEnd = right
                                )
                            )
                            .background(
                                if (selected) {
                                    DonateRed
                                } else {
                                    Color.Transparent
                                }
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        Donate106FittedLabel(
                            label.uppercase(),
                            layout.footerText,
                            Modifier.fillMaxSize(),
                            if (selected) {
                                Color.White
                            } else {
                                Donate106Colors.Inactive
                            }
                        )
                    }
                }
            }
        }
        // The wrap arithmetic matches the header. With five shelves at index 0, (0 - 1 + 5) % 5 =
        // 4 selects the last shelf. An unknown shelf is coerced to index 0.
        Donate106NavArrow(
            resource = "ic_left_arrow_7_13",
            label = "\u041F\u0440\u0435\u0434\u044B\u0434\u0443\u0449\u0430\u044F \u043A\u0430\u0442\u0435\u0433\u043E\u0440\u0438\u044F",
            onClick = {
                val currentIndex = shelves
                    .indexOfFirst { (item) -> item == shelf }
                    .coerceAtLeast(0)
                val next = shelves[
                    (currentIndex - 1 + shelves.size) %
                        shelves.size
                ].first
                onSelect(next)
            },
            tag = "donate-shelves-left",
            modifier = Modifier.align(
                Alignment.BottomStart
            ),
            width = layout.navigationHeight,
            height = layout.navigationHeight,
            bottom = true
        )
        // With five shelves at index 4, (4 + 1) % 5 = 0 wraps back to the first shelf.
        Donate106NavArrow(
            resource = "ic_right_arrow_w7_h13",
            label = "\u0421\u043B\u0435\u0434\u0443\u044E\u0449\u0430\u044F \u043A\u0430\u0442\u0435\u0433\u043E\u0440\u0438\u044F",
            onClick = {
                val currentIndex = shelves
                    .indexOfFirst { (item) -> item == shelf }
                    .coerceAtLeast(0)
                val next = shelves[
                    (currentIndex + 1) % shelves.size
                ].first
                onSelect(next)
            },
            tag = "donate-shelves-right",
            modifier = Modifier.align(
                Alignment.BottomEnd
            ),
            width = layout.navigationHeight,
            height = layout.navigationHeight,
            end = true,
            bottom = true
        )
    }
}

/**
 * The touch box has the given width and a height of at least 48.dp. The artwork is drawn at the
 * exact width and height and pinned to the corner chosen by `end` and `bottom`, so it lines up
 * with the strip while the extra touch height extends away from it. onClickLabel gives the click
 * action its accessibility label.
 */
@Composable
private fun Donate106NavArrow(
    resource: String,
    label: String,
    onClick: () -> Unit,
    tag: String,
    modifier: Modifier,
    width: Dp,
    height: Dp,
    end: Boolean = false,
    bottom: Boolean = false
) {
    Box(
        modifier
            .size(width = width, height = maxOf(48.dp, height))
            .testTag(tag)
            .clickable(
                role = Role.Button,
                onClickLabel = label,
                onClick = onClick
            )
    ) {
        DonateDrawable(
            DonateArtworkResources.find(resource),
            Modifier
                .size(width = width, height = height)
                .align(
                    when {
                        // Both flags are checked first, because the single-flag branches below
                        // would otherwise catch this case.
                        bottom && end -> Alignment.BottomEnd
                        bottom -> Alignment.BottomStart
                        end -> Alignment.TopEnd
                        else -> Alignment.TopStart
                    }
                ),
            false
        )
    }
}
