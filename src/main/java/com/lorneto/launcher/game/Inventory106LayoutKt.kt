/*
 * Draws a three-column inventory screen from one InventoryGuiState snapshot and sends every user
 * action back out through the callbacks. The function keeps no state of its own beyond remembered
 * lookup maps and scroll positions. The left rail switches between the item view and the settings
 * view through onSettings, or sends numbered button ids through onButton. The middle column shows
 * equipment slots, the skin preview, money and profile, plus the use, move and delete actions for
 * the inspected entry. The right column shows either the slot grid with the detail panel, or the
 * background-dim slider. Selection, move source and the busy flag all come from the caller, so
 * highlights and enabled states are recomputed on each recomposition.
 */
package com.lorneto.launcher.game

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Backpack
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.Checkroom
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.ShoppingCart
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorneto.launcher.R
import com.lorneto.launcher.core.game.ClientBranding
import com.lorneto.launcher.core.game.GamePreview
import com.lorneto.launcher.core.game.InventoryDefinition
import com.lorneto.launcher.core.game.InventoryEntry
import com.lorneto.launcher.core.game.InventoryGuiState
import com.lorneto.launcher.core.game.NativeDialogContent
import java.text.NumberFormat
import java.util.Locale

// Inventory window: a rail of sections, the equipment and skin preview with the item
// actions, and the item grid with the detail panel or the settings panel.
@Composable
fun Inventory106Layout(
    s: InventoryGuiState,
    catalog: Map<Int, InventoryDefinition>,
    busy: Boolean,
    settings: Boolean,
    dim: Float,
    inspected: InventoryEntry?,
    moving: InventoryEntry?,
    catalogError: String?,
    onSettings: (Boolean) -> Unit,
    onDim: (Float) -> Unit,
    onButton: (Int) -> Unit,
    onClose: () -> Unit,
    onRefresh: () -> Unit,
    onSelect: (InventoryEntry?) -> Unit,
    onDestination: (Int) -> Unit,
    onUse: (InventoryEntry) -> Unit,
    onMove: (InventoryEntry) -> Unit,
    onDelete: (InventoryEntry) -> Unit,
) {
    // Carried items keyed by slot position, rebuilt only when the inventory list instance changes.
    // Cells look items up here, and the unequip check uses it to find a free slot. If two entries
    // share a position, associateBy keeps the last one.
    val byPosition = remember(s.inventory) { s.inventory.associateBy { it.position } }
    // Worn items keyed by equipment slot index, so the slot loop below can look up each index
    // directly. An index with no entry draws as an empty slot.
    val wornItems = remember(s.equipment) { s.equipment.associateBy { it.position } }
    // knownValues names the fields the state has actually received. When a key is missing, a dash
    // is shown in place of the field's default number.
    val weightValue = if ("w" !in s.knownValues) "—" else s.weight.toString()
    val capacityValue = if ("mw" !in s.knownValues) "—" else s.maxWeight.toString()
    val moneyValue = if ("m" !in s.knownValues) {
        "—"
    } else {
        // The amount is grouped in threes with the Russian locale's separator, so 1234567 shows as
        // three groups instead of a plain run of digits.
        NumberFormat.getIntegerInstance(Locale.forLanguageTag("ru")).format(s.money)
    }
    // A font scale above 1.15 switches to the wider rail and action column, tighter grid spacing
    // and the stacked profile lines. At exactly 1.15 the compact layout stays.
    val largeText = LocalDensity.current.fontScale > 1.15f

    Column(Modifier.fillMaxSize().testTag("inventory106-window")) {
        // This row takes all the height left over after the optional message line at the bottom of
        // the window.
        Row(Modifier.weight(1f).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            Column(
                Modifier.width(if (largeText) 76.dp else 55.dp).fillMaxHeight().background(Color(0xAD171717)),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Rail entries scroll inside the leftover height, so the close button below stays
                // pinned to the bottom of the rail.
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), horizontalAlignment = Alignment.Start) {
                    // Only the Статистика and Магазин entries pass !busy as an argument. The first
                    // and last entries only toggle the local settings view through onSettings.
                    Inventory106Rail("Инвентарь", Icons.Outlined.Backpack, !settings, image = R.drawable.client_ic_bug) { onSettings(false) }
                    // These two entries do not change the local view. They hand their ids to
                    // onButton for the caller to act on.
                    Inventory106Rail("Статистика", Icons.Outlined.BarChart, false, !busy, R.drawable.client_ic_states) { onButton(11) }
                    Inventory106Rail("Магазин", Icons.Outlined.ShoppingCart, false, !busy, R.drawable.client_ic_donate) { onButton(12) }
                    Inventory106Rail("Настройки", Icons.Outlined.Settings, settings) { onSettings(true) }
                }
                IconButton(onClose, Modifier.fillMaxWidth().height(55.dp)) { Text("✕") }
            }
            Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                Row(Modifier.fillMaxWidth().height(38.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Inventory106Panel(Modifier.size(38.dp)) { Text("Инвентарь") }
                    Inventory106Panel(Modifier.weight(1f).fillMaxHeight()) {
                        // A blank nickname shows a dash, and a long one is cut to a single line
                        // with an ellipsis.
                        Text(
                            s.nickname.ifBlank { "—" },
                            Modifier.align(Alignment.Center).padding(horizontal = 4.dp).testTag("inventory-nickname"),
                            Color.White,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                    Inventory106Panel(Modifier.widthIn(min = 54.dp).fillMaxHeight()) {
                        // level is nullable, and null renders as "LVL —".
                        Text("LVL " + (s.level?.toString() ?: "—"), Modifier.align(Alignment.Center).padding(horizontal = 6.dp), Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    }
                }
                Row(Modifier.fillMaxWidth().weight(1f), horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
                    Column(
                        Modifier.width(50.dp).fillMaxHeight().verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // One slot is drawn per equipment index from 0 until equipmentSlots. The
                        // test tag differs for empty and filled slots.
                        repeat(s.equipmentSlots) { index ->
                            val item = wornItems[index]
                            val definition = item?.let { catalog[it.id] }
                            val slotTag = if (item == null) "equipment-empty-$index" else "equipment-item-$index"
                            InventorySlot(
                                item,
                                definition,
                                !busy,
                                Modifier.size(50.dp).testTag(slotTag)
                                    .then(if (item != null && item == inspected) Modifier.border(2.dp, DonateRed, RoundedCornerShape(4.dp)) else Modifier),
                            ) { onSelect(item) }
                        }
                    }
                    Column(Modifier.weight(1f).fillMaxHeight()) {
                        // When skinId is null the preview argument is null, and only the gradient
                        // backdrop has a defined look here.
                        Box(Modifier.weight(1f).fillMaxWidth().background(Brush.radialGradient(listOf(Color(0x664C0700), Color.Transparent)))) {
                            GameItemImage(
                                "Надетый скин",
                                Modifier.fillMaxSize().testTag("inventory-skin"),
                                preview = s.skinId?.let { GamePreview(2, it, size = 512) },
                            )
                        }
                        Inventory106Panel(Modifier.fillMaxWidth()) {
                            Column(Modifier.padding(6.dp)) {
                                Text(
                                    "₽ $moneyValue",
                                    Modifier.testTag("inventory-money"),
                                    Color.White,
                                    fontSize = if (largeText) 11.sp else 12.sp,
                                    fontWeight = FontWeight.Bold,
                                    letterSpacing = 0.sp,
                                    lineHeight = 14.sp,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                // With large text, level and ID get a line each. Otherwise they
                                // share one line that may wrap to two. Both variants carry the
                                // same "inventory-profile" tag.
                                if (largeText) {
                                    Column(Modifier.testTag("inventory-profile")) {
                                        Text("Ур. ${s.level ?: "—"}", color = Color.LightGray, fontSize = 9.sp, letterSpacing = 0.sp, lineHeight = 12.sp, maxLines = 1)
                                        Text("ID: ${s.playerId ?: "—"}", color = Color.LightGray, fontSize = 9.sp, letterSpacing = 0.sp, lineHeight = 12.sp, maxLines = 1)
                                    }
                                } else {
                                    Text(
                                        "Уровень: ${s.level ?: "—"}   ID: ${s.playerId ?: "—"}",
                                        Modifier.testTag("inventory-profile"),
                                        Color.LightGray,
                                        fontSize = 10.sp,
                                        maxLines = 2,
                                    )
                                }
                            }
                        }
                    }
                    Column(
                        Modifier.width(if (largeText) 88.dp else 64.dp).fillMaxHeight().padding(top = 12.dp).verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // inspected is copied into a local val so the null and property checks
                        // below smart-cast on one value.
                        val entry = inspected
                        // An equipped item can be taken off only into a free inventory slot; item 134 in slot 6 never.
                        val canUnequip = entry != null && entry.equipped && (entry.id != 134 || entry.position != 6) &&
                            (0 until s.slots).any { it !in byPosition }
                        // The same button reads Снять for a worn entry and Использовать for a
                        // carried one, and both paths call onUse.
                        val worn = entry?.equipped == true
                        Inventory106Action(
                            if (worn) "Снять" else "Использовать",
                            Icons.Outlined.Checkroom,
                            "inventory106-use",
                            !busy && entry != null && (!entry.equipped || canUnequip),
                            R.drawable.client_ic_bug_white,
                        ) {
                            // The handlers read inspected at click time. With no selection they do
                            // nothing.
                            inspected?.let(onUse)
                        }
                        // Move and delete are disabled while busy, with nothing selected, or when
                        // the selected entry is equipped.
                        Inventory106Action("Переместить", Icons.Outlined.SwapHoriz, "inventory106-move", !busy && inspected != null && !inspected.equipped, R.drawable.client_ic_exchange) {
                            inspected?.let(onMove)
                        }
                        Inventory106Action("Удалить", Icons.Outlined.DeleteOutline, "inventory106-delete", !busy && inspected != null && !inspected.equipped, R.drawable.client_ic_delete) {
                            inspected?.let(onDelete)
                        }
                    }
                }
            }
            Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                Inventory106Panel(Modifier.fillMaxWidth().height(38.dp)) {
                    Row(Modifier.fillMaxSize().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The title follows the settings flag, and the weight label next to it
                        // appears only in the item view.
                        Text(if (settings) "НАСТРОЙКИ" else "ИНВЕНТАРЬ", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                        if (!settings) {
                            Text("$weightValue / $capacityValue кг", Modifier.testTag("inventory-weight"), color = Color.LightGray, fontSize = 10.sp)
                        }
                    }
                }
                // The settings view replaces both the slot grid and the detail panel, so neither
                // is composed while it is shown.
                if (settings) {
                    Inventory106Panel(Modifier.weight(1f).fillMaxWidth()) {
                        Column(Modifier.fillMaxSize().padding(10.dp).verticalScroll(rememberScrollState())) {
                            Text("Затемнение фона", color = Color.White, fontSize = 13.sp)
                            // The slider value comes from the caller and each change goes straight
                            // to onDim. The thumb only moves if the caller stores the new value
                            // and passes it back as dim, within 0.30 to 0.60.
                            Slider(
                                dim,
                                onDim,
                                Modifier.testTag("inventory-dim"),
                                valueRange = 0.30f..0.60f,
                                colors = SliderDefaults.colors(thumbColor = DonateRed, activeTrackColor = DonateRed),
                            )
                        }
                    }
                } else {
                    // The grid and the detail panel split the column height 5 to 2. For example,
                    // 700 dp of free height gives 500 dp to the grid and 200 dp to the details.
                    Inventory106Panel(Modifier.fillMaxWidth().weight(5f)) {
                        LazyVerticalGrid(
                            columns = GridCells.Fixed(4),
                            modifier = Modifier.fillMaxSize().padding(if (largeText) 6.dp else 8.dp).testTag("inventory-grid"),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                            horizontalArrangement = Arrangement.spacedBy(if (largeText) 5.dp else 6.dp),
                        ) {
                            // One cell is created per index from 0 until s.slots, keyed by the
                            // index itself so each cell keeps its identity across state refreshes.
                            // Each cell receives the whole position map along with the selection,
                            // move source and destination callback.
                            items(s.slots, key = { it }) { slot -> InventoryCell(byPosition, busy, inspected, moving, onDestination, onSelect, catalog, slot) }
                        }
                    }
                    Inventory106Panel(Modifier.fillMaxWidth().weight(2f).testTag("inventory106-item-detail")) {
                        // The detail panel gets both the inspected entry and the entry being
                        // moved, together with the catalog and the full state.
                        InventoryDetail(inspected, catalog, s, onRefresh, moving)
                    }
                }
            }
        }
        (s.message ?: catalogError)?.takeIf { it.isNotBlank() }?.let {
            // The state message takes priority over catalogError. A non-null but blank message
            // therefore hides the catalog error, because takeIf drops it before the fallback is
            // considered. Colour codes are stripped before the branding text call, and the line is
            // limited to one row.
            Text(ClientBranding.text(NativeDialogContent.stripColors(it)), color = Color.LightGray, fontSize = 11.sp, maxLines = 1)
        }
    }
}
