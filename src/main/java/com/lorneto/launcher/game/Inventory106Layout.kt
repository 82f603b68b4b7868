package com.lorneto.launcher.game

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorneto.launcher.core.game.ClientBranding
import com.lorneto.launcher.core.game.ClientInventoryProtocol
import com.lorneto.launcher.core.game.InventoryDefinition
import com.lorneto.launcher.core.game.InventoryEntry
import com.lorneto.launcher.core.game.InventoryGuiState
import com.lorneto.launcher.core.game.NativeDialogContent

/**
 * Renders one grid slot. The slot is keyed by position, and its entry may be absent, which means
 * the slot is empty.
 */
@Composable
private fun LazyGridItemScope.InventoryCell(
    inventory: Map<Int, InventoryEntry>,
    busy: Boolean,
    inspected: InventoryEntry?,
    moving: InventoryEntry?,
    onDestination: (Int) -> Unit,
    onSelect: (InventoryEntry?) -> Unit,
    catalog: Map<Int, InventoryDefinition>,
    position: Int
) {
    val entry = inventory[position]
    val definition = entry?.let { catalog[it.id] }
    // An empty slot picked while an item is being moved becomes its destination.
    val onClick = remember(entry, moving, onDestination, position, onSelect) {
        {
            // A click on an occupied slot always goes to onSelect, even during a move. A click on
            // an empty slot with no move in progress calls onSelect(null), which clears the
            // selection.
            if (entry == null && moving != null) onDestination(position) else onSelect(entry)
        }
    }
    InventorySlot(
        entry,
        definition,
        !busy,
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .aspectRatio(1f)
            .testTag(if (entry == null) "inventory-empty-$position" else "inventory-item-$position")
            .then(
                if (entry != null && entry == inspected) Modifier.border(
                    2.dp,
                    donateRed,
                    RoundedCornerShape(4.dp)
                ) else Modifier
            ),
        onClick
    )
}

@Composable
private fun BoxScope.InventoryDetail(
    inspected: InventoryEntry?,
    catalog: Map<Int, InventoryDefinition>,
    state: InventoryGuiState,
    onRefresh: () -> Unit,
    moving: InventoryEntry?
) {
    val selected = inspected
    val definition = selected?.let { catalog[it.id] }
    Row(
        Modifier
            .fillMaxSize()
            .padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (selected != null) GameItemImage(
            definition?.name ?: "Предмет #${selected.id}",
            Modifier
                .width(55.dp)
                .fillMaxHeight(),
            definition?.image.orEmpty(),
            ClientInventoryProtocol.preview(selected, definition)
        )
        // The column scrolls so that a long description cannot overflow the fixed-height panel.
        Column(
            Modifier
                .weight(1f)
                .fillMaxHeight()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                when {
                    // The move prompt replaces the item name for as long as a move is pending,
                    // even when an item is inspected.
                    moving != null -> "Выберите свободную ячейку"
                    else -> definition?.name
                        ?: if (selected != null) "Предмет #${selected.id}" else "Выберите предмет"
                }, color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold
            )
            // Blank descriptions are skipped, and colour codes are stripped before branding is
            // applied.
            definition?.description?.takeIf { it.isNotBlank() }?.let {
                Text(
                    ClientBranding.text(NativeDialogContent.stripColors(it)),
                    color = Color.LightGray,
                    fontSize = 10.sp
                )
            }
            // The plate line appears only when the entry has a non-blank plate.
            selected?.plate?.takeIf { it.isNotBlank() }
                ?.let { Text(it, color = Color.LightGray, fontSize = 10.sp) }
        }
        // Refresh stays disabled while state.pending is non-null, so only one request is
        // outstanding at a time.
        IconButton(
            onRefresh,
            Modifier.size(48.dp),
            state.pending == null
        ) {
            Icon(Icons.Default.Refresh, contentDescription = null)
        }
    }
}
