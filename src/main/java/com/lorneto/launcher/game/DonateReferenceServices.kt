/*
 * Renders the services page of the donate screen: a left column shows one catalog item as a
 * product card with a buy button, and a right two-column scrollable grid picks which item that
 * card shows. The selection is kept as a saved item id. If that id is null or no longer in the
 * catalog, the first item is shown. Grid tiles only change the selection; buying goes through
 * onBuy from the card. An empty catalog shows an unavailable page instead.
 */
package com.lorneto.launcher.game

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.lorneto.launcher.core.game.DonateGuiState
import com.lorneto.launcher.core.game.DonateItem

@Composable
internal fun DonateReferenceServices(
    items: List<DonateItem>,
    state: DonateGuiState,
    ready: Boolean,
    onBuy: (DonateItem) -> Unit,
) {
    val metrics = LocalDonateReference.current
    // rememberSaveable keeps the chosen id across recreation, so the choice survives configuration
    // changes.
    var selectedItemId by rememberSaveable { mutableStateOf<Int?>(null) }
    // The fallback is not written back to selectedItemId. For example, with a saved id of 7 and
    // items with ids 3 and 5, item 3 is shown while the state still holds 7.
    val selectedItem = items.firstOrNull { it.id == selectedItemId } ?: items.firstOrNull()
    // This is reached only when items is empty, because the fallback to the first item yields null
    // only then.
    if (selectedItem == null) {
        DonateUnavailablePage(
            title = "Услуги",
            message = "Серверный каталог не содержит доступных услуг.",
            null,
        ) {}
        // Returning here skips the whole layout below, so the code after this point can treat
        // selectedItem as non-null.
        return
    }

    Row(
        modifier = Modifier.fillMaxSize().testTag("donate-services"),
        horizontalArrangement = Arrangement.spacedBy(metrics.gap),
        verticalAlignment = Alignment.Top,
    ) {
        // The 0.34 and 0.66 weights split the row's width between the card column and the grid
        // panel.
        Column(
            modifier = Modifier.weight(0.34f).fillMaxHeight().testTag("donate-service-current"),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            ReferenceText("Услуги", Modifier.padding(bottom = 8.dp), size = 40.0f, align = TextAlign.Center)
            DonateReferenceProductCard(
                item = selectedItem,
                catalog = items,
                state = state,
                ready = ready,
                modifier = Modifier.fillMaxWidth().weight(1f),
                onClick = { onBuy(selectedItem) },
                large = false,
                buttonTag = "donate-service-buy",
            )
        }

        val gridState = rememberLazyGridState()
        Box(
            modifier = Modifier.weight(0.66f).fillMaxHeight().testTag("donate-services-panel"),
            contentAlignment = Alignment.TopStart,
        ) {
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                modifier = Modifier.fillMaxSize().padding(end = 12.dp).testTag("donate-service-list"),
                state = gridState,
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Keying tiles by id needs ids to be unique within items, as lazy grid keys must
                // be.
                items(items, key = { it.id }) { item ->
                    val selected = item.id == selectedItem.id
                    // A missing limit counts as available; only an explicit 0 marks the item sold out.
                    val available = (state.limits[item.id] ?: 1) != 0
                    // A sold-out tile stays enabled when it is the current selection, for example
                    // when the first-item fallback lands on it. Tile height is the larger of 48dp
                    // and metrics.dp(104f).
                    Gui106Action(
                        label = item.title,
                        selected = selected,
                        enabled = available || selected,
                        onClick = { selectedItemId = item.id },
                        modifier = Modifier.fillMaxWidth().height(maxOf(48.dp, metrics.dp(104f)))
                            .testTag("donate-service-select-${item.id}"),
                    )
                }
            }
            // columns must match the grid's GridCells.Fixed(2). The scrollbar overlays the whole
            // panel through matchParentSize.
            Donate106GridScrollbar(
                state = gridState,
                columns = 2,
                modifier = Modifier.matchParentSize(),
                tag = "donate-services-scrollbar",
            )
        }
    }
}
