package com.lorneto.launcher.game

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.lorneto.launcher.core.game.DonateGuiState
import com.lorneto.launcher.core.game.DonateItem

// Services list: picks the selected item (falling back to the first one), shows an
// unavailable page when the catalog is empty, and lays out the services content.
@Composable
fun Donate106ServicesView(
    items: List<DonateItem>,
    state: DonateGuiState,
    ready: Boolean,
    onBuy: (DonateItem) -> Unit,
) {
    // Throws unless an enclosing composition provides LocalDonate106.
    val metrics = checkNotNull(LocalDonate106.current)
    // Holds an item id, not an index, and survives recreation; null means nothing chosen yet.
    var selected by rememberSaveable { mutableStateOf<Int?>(null) }
    // A saved id missing from the current items falls back to the first item, so a shrunken or
    // reloaded catalog still shows something.
    val current = items.firstOrNull { it.id == selected } ?: items.firstOrNull()
    if (current == null) {
        DonateUnavailablePage(
            title = "Услуги",
            message = "Серверный каталог не содержит доступных услуг.",
            action = null,
            onAction = {},
        )
        // With an empty catalog, no services content is composed.
        return
    }
    BoxWithConstraints(Modifier.fillMaxSize().testTag("donate-services")) {
        Donate106ServicesContent(
            current,
            state,
            ready,
            onBuy,
            metrics,
            items,
            selected = selected,
            onSelect = { selected = it },
        )
    }
}
