/*
 * Renders a storage screen where the player picks an item in the inventory, equipment or trunk,
 * picks a destination cell and a quantity, and sends the transfer as a StorageAction through
 * onAction. StorageGuiScreen owns the selection, destination and quantity state and passes it to
 * StoragePanel for each visible area. Clicks in a panel select an occupied cell or set an empty
 * destination cell. The screen then builds an action and checks it locally with
 * ClientStorageProtocol.prepare before enabling the transfer button. A new state.revision clears
 * all three pieces of state, and a pending action or a missing snapshot disables input.
 */
package com.lorneto.launcher.game

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeContentPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Backpack
import androidx.compose.material.icons.outlined.Checkroom
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorneto.launcher.core.game.ClientInventoryProtocol
import com.lorneto.launcher.core.game.ClientStorageProtocol
import com.lorneto.launcher.core.game.InventoryDefinition
import com.lorneto.launcher.core.game.StorageAction
import com.lorneto.launcher.core.game.StorageArea
import com.lorneto.launcher.core.game.StorageEntry
import com.lorneto.launcher.core.game.StorageGuiState

/**
 * Picks a source item: preselects the first free cell for this source, so a transfer can be made
 * without picking a cell. If it returns null, no action is built and transfer stays disabled.
 */
internal fun storageGuiScreenSelect(
    state: StorageGuiState,
    sourceDelegate: MutableState<Pair<StorageArea, StorageEntry>?>,
    destinationDelegate: MutableState<Int?>,
    quantityInputDelegate: MutableState<String>,
    area: StorageArea,
    entry: StorageEntry,
) {
    // Replaces any earlier selection and destination outright, so picking a new item always starts
    // from a fresh destination and a quantity of one.
    sourceDelegate.value = area to entry
    // firstFree receives the source area, not the destination area, and its result overwrites any
    // cell picked before.
    destinationDelegate.value = ClientStorageProtocol.firstFree(state, area)
    quantityInputDelegate.value = "1"
}

/** Storage screen for moving items between the player's inventory or equipment and a trunk. */
@Composable
fun StorageGuiScreen(
    state: StorageGuiState,
    catalog: Map<Int, InventoryDefinition>,
    onAction: (StorageAction) -> Unit,
    onRefresh: () -> Unit,
    onClose: () -> Unit,
) {
    // Selection and quantity are reset whenever the state revision changes.
    val selectedState = remember(state.revision) { mutableStateOf<Pair<StorageArea, StorageEntry>?>(null) }
    // Each of these remember blocks is keyed by state.revision, so a new revision drops the
    // selection, the destination and the typed quantity together, while showEquipment survives.
    val selected by selectedState
    val destinationState = remember(state.revision) { mutableStateOf<Int?>(null) }
    var destination by destinationState
    val quantityState = remember(state.revision) { mutableStateOf("1") }
    var quantityText by quantityState
    // Empty or out-of-range text gives 0: "" is 0, and "9999999999" passes the ten-digit filter
    // but overflows Int, so it is also 0 and counts as invalid.
    val quantity = quantityText.toIntOrNull() ?: 0
    var showEquipment by remember { mutableStateOf(false) }
    // Input is blocked both while an action awaits its answer and while a fresh snapshot is
    // needed.
    val busy = state.pending != null || state.needsSnapshot
    // donor picks between two layouts, a left icon rail with transparent chrome or a titled header
    // bar with a dark rounded surface.
    val donor = LocalGui106.current


    // The translucent black backdrop fills the whole screen, and the safe-content insets are
    // applied before the outer padding, which drops to zero in the donor layout.
    BoxWithConstraints(Modifier.fillMaxSize().background(Color(0x88000000)).safeContentPadding().padding(if (donor) 0.dp else 10.dp)) {
        // compact is true below 650 dp of width, for example on a 600 dp wide window, and shrinks
        // titles, cell heights and adaptive grid cell sizes.
        val compact = maxWidth < 650.dp
        Surface(Modifier.fillMaxSize(), shape = RoundedCornerShape(if (donor) 4.dp else 10.dp), color = if (donor) Color.Transparent else Color(0xED171717)) {
            Row(Modifier.fillMaxSize()) {
                if (donor) {
                    // The 55 dp rail holds refresh and the area toggle at the top and close at the
                    // bottom.
                    Column(
                        Modifier
                            .width(55.dp)
                            .fillMaxHeight()
                            .background(Color(0xBA111111)),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // Donor order follows the vertical rail:
                        // refresh, equipment toggle, then close.
                        IconButton(onRefresh, Modifier.size(55.dp).testTag("storage-refresh"), enabled = state.pending == null) {
                            Icon(Icons.Outlined.Refresh, contentDescription = "Обновить", tint = Color.White)
                        }
                        // In the donor layout this rail button is the only equipment toggle,
                        // because the panel toggle is passed as null below.
                        IconButton({ showEquipment = !showEquipment }, Modifier.size(55.dp).testTag("storage-toggle-equipment")) {
                            Icon(
                                if (showEquipment) Icons.Outlined.Backpack else Icons.Outlined.Checkroom,
                                contentDescription = "Рюкзак / экипировка",
                                tint = Color.White,
                            )
                        }
                        // The weighted spacer pushes the close button to the bottom of the rail.
                        Spacer(Modifier.weight(1f))
                        Visual03IconButton("ic_exit_red_s25", "Закрыть багажник", onClose, Modifier.testTag("donor-close"))
                    }
                }
                // The main column takes the remaining width after the rail, or all of it when
                // there is no rail.
                Column(
                    Modifier.weight(1f).fillMaxHeight().padding(10.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                // The titled header with refresh and close is drawn only without the rail, so each
                // layout shows one refresh and one close control.
                if (!donor) {
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                    Visual03Image("ic_box_red", null, Modifier.size(24.dp))
                    Spacer(Modifier.width(8.dp))
                    Text("БАГАЖНИК", color = Color.White, fontSize = 18.sp, modifier = Modifier.weight(1f))
                    if (!donor) {
                        IconButton(onRefresh, Modifier.size(48.dp).testTag("storage-refresh"), enabled = state.pending == null) {
                            Icon(Icons.Outlined.Refresh, contentDescription = "Обновить", tint = Color.White)
                        }
                    }
                    if (!donor) Visual03IconButton("ic_exit_red_s25", "Закрыть багажник", onClose, Modifier.testTag("donor-close"))
                }
                }

                // One panel shows either equipment or inventory, never both, so toggling swaps its
                // content while the trunk panel stays put.
                val activeArea = if (showEquipment) StorageArea.EQUIPMENT else StorageArea.INVENTORY
                Row(
                    Modifier.weight(1f).fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The donor layout puts the trunk first, next to the rail, and the other
                    // layout puts it last.
                    if (donor) {
                        StoragePanel(state, StorageArea.TRUNK, catalog, selected, destination, !busy, compact, Modifier.weight(1f), StorageGuiSelect(state, selectedState, destinationState, quantityState), { destination = it })
                    }
                    // Every panel gets the same selection, destination and busy flag, so a choice
                    // made in one panel highlights cells in another.
                    StoragePanel(state, activeArea, catalog, selected, destination, !busy, compact, Modifier.weight(1f), StorageGuiSelect(state, selectedState, destinationState, quantityState), { destination = it }, onToggleEquipment = if (donor) null else { { showEquipment = !showEquipment } })
                    if (!donor) {
                        StoragePanel(state, StorageArea.TRUNK, catalog, selected, destination, !busy, compact, Modifier.weight(1f), StorageGuiSelect(state, selectedState, destinationState, quantityState), { destination = it })
                    }
                }

                // The Column yields Unit, so the elvis fallback text appears only when nothing is
                // selected.
                selected?.let { (area, entry) ->
                    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        // Items missing from the catalog are labelled by their id, for example
                        // "Предмет #42".
                        val name = catalog[entry.id]?.name ?: "Предмет #${entry.id}"
                        Text(name, color = Color.White, fontSize = 11.sp, maxLines = 2, modifier = Modifier.fillMaxWidth().testTag("storage-selected-name"))
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                            // Minus never goes below 1 and is enabled only above 1, so 5 becomes 4
                            // and 1 stays disabled.
                            OutlinedButton(
                                { quantityText = (quantity - 1).coerceAtLeast(1).toString() },
                                Modifier.sizeIn(minWidth = 48.dp, minHeight = 48.dp).testTag("storage-quantity-minus"),
                                enabled = !busy && quantity > 1,
                                contentPadding = PaddingValues(4.dp),
                            ) { Text("−", fontSize = 12.sp) }
                            OutlinedTextField(
                                quantityText,
                                { raw -> if (raw.length <= 10 && raw.all { it in '0'..'9' }) quantityText = raw },
                                Modifier.width(92.dp).heightIn(min = 48.dp).testTag("storage-quantity"),
                                enabled = !busy,
                                singleLine = true,
                                isError = quantity !in 1..entry.quantity,
                                textStyle = LocalTextStyle.current.copy(fontSize = 12.sp),
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            )
                            // Plus is capped at the stack size and turns off at it. From an empty
                            // field (0) it gives 1, and it cannot lower an oversized value such as
                            // 7 for a stack of 3.
                            OutlinedButton(
                                { quantityText = (quantity + 1).coerceAtMost(entry.quantity).toString() },
                                Modifier.sizeIn(minWidth = 48.dp, minHeight = 48.dp).testTag("storage-quantity-plus"),
                                enabled = !busy && quantity < entry.quantity,
                                contentPadding = PaddingValues(4.dp),
                            ) { Text("+", fontSize = 12.sp) }
                            // "All" fills in the whole stack and is disabled for single items,
                            // where 1 is already the only valid amount.
                            TextButton(
                                { quantityText = entry.quantity.toString() },
                                Modifier.heightIn(min = 48.dp).testTag("storage-quantity-all"),
                                enabled = !busy && entry.quantity > 1,
                                contentPadding = PaddingValues(4.dp),
                            ) { Text("ВСЁ", fontSize = 12.sp) }
                            Spacer(Modifier.weight(1f))
                            // No action exists until a destination cell is set, and the unchecked
                            // quantity, even 0, goes into the action as is.
                            val action = destination?.let { StorageAction(area, entry, it, quantity) }
                            // The transfer is only offered when the protocol accepts it locally.
                            val preview = if (!busy) action?.let { runCatching { ClientStorageProtocol.prepare(state, it) } } else null
                            Button(
                                { action?.let(onAction) },
                                Modifier.heightIn(min = 48.dp).testTag("storage-transfer"),
                                enabled = !busy && preview?.isSuccess == true,
                                shape = RoundedCornerShape(6.dp),
                                contentPadding = PaddingValues(10.dp),
                            ) {
                                // Only an inventory source is labelled as putting in, and both
                                // trunk and equipment sources show the take-out label.
                                Text(
                                    if (area == StorageArea.INVENTORY) "ПОЛОЖИТЬ" else "ЗАБРАТЬ",
                                    fontSize = 11.sp,
                                )
                            }
                        }
                    }
                } ?: Text(
                    when {
                        // With nothing selected the hint depends only on needsSnapshot.
                        state.needsSnapshot -> "Получаем актуальное содержимое сервера…"
                        else -> "Выберите предмет и свободную ячейку назначения"
                    },
                    color = Color.LightGray,
                    fontSize = 11.sp,
                )

                // The state message shows in a pale red, whether or not anything is selected, cut
                // to two lines.
                state.message?.let { Text(it, color = Color(0xFFFFADAD), fontSize = 11.sp, maxLines = 2) }
            }
            }
        }
    }
}

/**
 * Draws one area as a header with title, cell count and capacity, followed by a grid of slots.
 * Each cell reports clicks back through onSelect when it holds an item, or through onDestination
 * when it is an empty cell in the area the current source moves into. Highlights come from the
 * source and destination values passed in, so the panel keeps no selection of its own.
 */
@Composable
private fun StoragePanel(
    state: StorageGuiState,
    area: StorageArea,
    catalog: Map<Int, InventoryDefinition>,
    source: Pair<StorageArea, StorageEntry>?,
    destination: Int?,
    enabled: Boolean,
    compact: Boolean,
    modifier: Modifier,
    onSelect: (StorageArea, StorageEntry) -> Unit,
    onDestination: (Int) -> Unit,
    onToggleEquipment: (() -> Unit)? = null,
) {
    // Cell contents come from the protocol for this area, and the slot count below sets how many
    // cells are drawn, occupied or not.
    val items = ClientStorageProtocol.items(state, area)
    // Equipment always shows 10 cells, while the inventory and trunk sizes come from the state.
    val slots = when (area) {
        StorageArea.INVENTORY -> state.slots
        StorageArea.EQUIPMENT -> 10
        StorageArea.TRUNK -> state.trunkSlots
    }
    // The map is rebuilt only when items changes. If two entries share a position, the later one
    // wins, because associateBy keeps the last.
    val byCell = remember(items) { items.associateBy { it.position } }

    Visual03Panel("bg_rectangle_black65_cr4", modifier.fillMaxHeight()) {
        Column(Modifier.fillMaxSize().padding(6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(Modifier.fillMaxWidth().heightIn(min = 48.dp).padding(horizontal = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                val title = when (area) {
                    StorageArea.INVENTORY -> "МОЙ РЮКЗАК"
                    StorageArea.EQUIPMENT -> "ЭКИПИРОВКА"
                    StorageArea.TRUNK -> "БАГАЖНИК"
                }
                Column(Modifier.weight(1f)) {
                    val titleModifier = if (LocalGui106.current && area == StorageArea.TRUNK) {
                        Modifier
                            .background(
                                Brush.horizontalGradient(listOf(Color(0xFFEF4711), Color(0xFFE2310C))),
                                RoundedCornerShape(3.dp),
                            )
                            .padding(3.dp)
                    } else Modifier
                    Text(
                        title,
                        color = Color.White,
                        fontSize = if (compact) 11.sp else 14.sp,
                        modifier = Modifier.fillMaxWidth().then(titleModifier),
                    )
                    // Counts occupied cells against the total, for example "3 / 10 ячеек" for
                    // three items in ten slots.
                    Text("${items.size} / $slots ячеек", color = Color.LightGray, fontSize = 10.sp)
                    // The trunk uses its own weight limit, and the inventory and equipment share
                    // the player's. The line is hidden when the limit is null.
                    val storedWeight = if (area == StorageArea.TRUNK) state.trunkMaxWeight else state.maxWeight
                    if (storedWeight != null) {
                        Text(
                            "Вместимость: $storedWeight кг",
                            color = Color.LightGray,
                            fontSize = 10.sp,
                            modifier = Modifier.testTag("storage-capacity-${area.name}"),
                        )
                    }
                }
                // In the donor layout this is null, so the toggle appears only in the non-donor
                // inventory or equipment panel.
                if (onToggleEquipment != null) {
                    IconButton(onToggleEquipment, Modifier.size(48.dp).testTag("storage-toggle-equipment")) {
                        Icon(
                            if (area == StorageArea.EQUIPMENT) Icons.Outlined.Backpack else Icons.Outlined.Checkroom,
                            contentDescription = "Рюкзак / экипировка",
                            tint = Color.LightGray,
                        )
                    }
                }
            }

            // The donor layout uses a fixed four-column grid, and otherwise columns fit as many 56
            // dp or 72 dp cells as the width allows.
            val grid = when {
                LocalGui106.current -> GridCells.Fixed(4)
                else -> GridCells.Adaptive(if (compact) 56.dp else 72.dp)
            }
            LazyVerticalGrid(
                columns = grid,
                modifier = Modifier.weight(1f).fillMaxWidth().testTag("storage-grid-${area.name}"),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                // Cells are indexed 0 until slots and keyed by index. An entry whose position
                // falls outside that range has no cell and is not shown.
                items(slots, key = { it }) { position ->
                    val entry = byCell[position]
                    // Both area and position must match, so the same position in another panel is
                    // not highlighted.
                    val isSelected = source != null && source.first == area && source.second.position == position
                    // This panel receives the selected item when it is the source's destination area.
                    val target = source != null && ClientStorageProtocol.destinationArea(source.first) == area
                    // A destination is only highlighted on an empty cell, so a chosen cell that
                    // has since filled loses its blue border.
                    val isDestination = target && destination == position && entry == null
                    // The selected border wins over the destination border when both would apply.
                    val border = when {
                        isSelected -> Color(0xFFED334D)
                        isDestination -> Color(0xFF5BA3F5)
                        else -> Color(0xFF464646)
                    }
                    Visual03Panel(
                        "bg_rectangle_black45_cr8",
                        Modifier
                            .fillMaxWidth()
                            .height(if (compact) 64.dp else 78.dp)
                            .border(1.dp, border, RoundedCornerShape(5.dp))
                            .testTag("storage-slot-${area.name}-$position")
                            .clickable(enabled = enabled && (entry != null || target), role = Role.Button) {
                                // Clicking an occupied cell in the target panel switches the
                                // source to that item instead of choosing it as destination.
                                if (entry != null) onSelect(area, entry) else if (target) onDestination(position)
                            }.padding(4.dp),
                    ) {
                        // The orange overlay fills the cell behind the item image to mark the
                        // selection.
                        if (isSelected) Visual03Image("bg_rectangle_transparent_cr8_t5_orange", null, Modifier.matchParentSize(), false)
                        if (entry != null) {
                            val definition = catalog[entry.id]
                            GameItemImage(
                                definition?.name ?: "Предмет #${entry.id}",
                                Modifier.fillMaxSize().padding(bottom = 12.dp),
                                imageUrl = definition?.image.orEmpty(),
                                preview = ClientInventoryProtocol.preview(
                                    entry.inventoryEntry(area == StorageArea.EQUIPMENT),
                                    definition,
                                ),
                            )
                            // A non-empty plate replaces the quantity label, otherwise the stack
                            // shows as, for example, "×12".
                            Text(
                                if (entry.plate.isNotEmpty()) entry.plate else "×${entry.quantity}",
                                color = Color.White,
                                fontSize = 10.sp,
                                maxLines = 1,
                                modifier = Modifier.align(Alignment.BottomEnd),
                            )
                        }
                    }
                }
            }
        }
    }
}
