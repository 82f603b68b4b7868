package com.lorneto.launcher.game

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.lorneto.launcher.core.game.DonateGuiState
import com.lorneto.launcher.core.game.DonateItem

// Content of the services view: the current product card on the left and a
// panel with a two-column grid of service tiles and a scrollbar on the right.

@Composable
private fun BoxWithConstraintsScope.donate106ServicesContent(
    current: DonateItem,
    state: DonateGuiState,
    ready: Boolean,
    onBuy: (DonateItem) -> Unit,
    m: Donate106Metrics,
    items: List<DonateItem>,
    selected: MutableState<DonateItem?>,
) {
    val tileWidth = maxWidth / 4.5f
    // The left column is 40% of the width less the 55dp start padding, but never narrower than the
    // card it holds. With 900dp that is 360 - 55 = 305dp, which beats the 200dp tile.
    val leftWidth = (maxWidth * 0.4f - 55.dp).coerceAtLeast(tileWidth)
    // 125dp is the row's 55dp start padding, 40dp end padding and 30dp gap. With maxWidth 900dp
    // that leaves 900 - 125 - 305 = 470dp. The floor at zero keeps narrow screens from giving a
    // negative width.
    val rightWidth = (maxWidth - 125.dp - leftWidth).coerceAtLeast(0.dp)
    // 33dp is the row's 18dp top plus 15dp bottom padding.
    val contentHeight = (maxHeight - 33.dp).coerceAtLeast(0.dp)
    Row(
        Modifier
            .fillMaxSize()
            .padding(start = 55.dp, top = 18.dp, end = 40.dp, bottom = 15.dp),
        horizontalArrangement = Arrangement.spacedBy(30.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            Modifier.width(leftWidth).fillMaxHeight(),
            contentAlignment = Alignment.TopStart,
        ) {
            Donate106ProductCard(
                item = current,
                state = state,
                ready = ready,
                modifier = Modifier.width(tileWidth).fillMaxHeight(),
                onBuy = { onBuy(current) },
                rootTestTag = "donate-service-current",
                buyTestTag = "donate-service-buy",
            )
        }
        DonatePanel(
            "bg_rectangle_gray_cr5_t1_white_gradient",
            Modifier
                .width(rightWidth)
                .heightIn(max = contentHeight)
                .testTag("donate-services-panel"),
        ) {
            Column(
                Modifier.fillMaxWidth().padding(10.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Donate106Label(
                    "СПИСОК УСЛУГ",
                    Modifier.fillMaxWidth().padding(end = 20.dp, bottom = 10.dp),
                    m.sp(10f), align = TextAlign.Center,
                )
                // The grid and the scrollbar share this state.
                val gridState = rememberLazyGridState()
                Box(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(max = (contentHeight - 20.dp - m.dp(26f)).coerceAtLeast(0.dp))
                        .padding(end = 4.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    LazyVerticalGrid(
                        GridCells.Fixed(2),
                        Modifier.fillMaxWidth().padding(end = 10.dp).testTag("donate-service-list"),
                        state = gridState,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // Item ids must be unique, since the grid rejects duplicate keys.
                        items(items, key = { it.id }) { item ->
                            Donate106ServiceTile(item, current, selected)
                        }
                    }
                    // The 2 must equal the column count given to GridCells.Fixed. matchParentSize
                    // overlays the scrollbar on the grid without changing the Box's size.
                    Donate106GridScrollbar(
                        gridState,
                        2,
                        Modifier.matchParentSize(),
                        "donate-services-scrollbar",
                    )
                }
            }
        }
    }
}
