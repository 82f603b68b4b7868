/*
 * Renders the in-game inventory overlay in Compose from an InventoryGuiState snapshot and turns
 * taps into callbacks: onButton for numbered buttons, onAction for InventoryAction requests,
 * onRefresh and onClose. When LocalGui106.current is true, everything but the item card is handed
 * to InventoryLegacyLayout; otherwise the screen lays out its own header, side navigation, profile
 * and skin panel, equipment column and item grid. Both paths share local UI state (selection, move
 * mode, delete confirmation, settings tab, dim level) and the same item card overlay drawn on top.
 * The screen never edits the state itself: it only sends requests and redraws from the next state
 * it receives.
 */
package com.lorneto.launcher.game

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Backpack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorneto.launcher.core.game.ClientBranding
import com.lorneto.launcher.core.game.ClientInventoryProtocol
import com.lorneto.launcher.core.game.GamePreview
import com.lorneto.launcher.core.game.InventoryAction
import com.lorneto.launcher.core.game.InventoryDefinition
import com.lorneto.launcher.core.game.InventoryEntry
import com.lorneto.launcher.core.game.InventoryGuiState
import com.lorneto.launcher.core.game.NativeDialogContent
import java.text.NumberFormat
import java.util.Locale

/**
 * Shared red accent for active icons, buttons, the slider and the active navigation underline.
 */
val InventoryAccent = Color(0xFFE2310C)
val InventoryMuted = Color(0xFFB7B8C0)
/**
 * Thin border, 12% opaque white, used by the slot grid and the right-hand panel.
 */
private val InventoryBorder = Color.White.copy(alpha = 0.12f)

@Composable
fun InventoryGuiScreen(
    state: InventoryGuiState,
    onButton: (Int) -> Unit,
    onClose: () -> Unit,
    catalog: Map<Int, InventoryDefinition> = emptyMap(),
    onAction: (InventoryAction) -> Unit = {},
    onRefresh: () -> Unit = {},
    catalogError: String? = null
  ) {
    // The settings tab and dim level use rememberSaveable, so they survive configuration changes;
    // selection and move state use plain remember and reset.
    var settings by rememberSaveable { mutableStateOf(false) }
    // Default background dim is 0.46, which lies inside the slider's 0.30 to 0.60 range.
    var dim by rememberSaveable { mutableFloatStateOf(0.46f) }
    var selected by remember { mutableStateOf<InventoryEntry?>(null) }
    var inspected by remember { mutableStateOf<InventoryEntry?>(null) }
    var moving by remember { mutableStateOf<InventoryEntry?>(null) }
    // When true, the item card shows the delete confirmation instead of the normal buttons.
    var confirmingDelete by remember { mutableStateOf(false) }
    // Back first clears the open card, then cancels move mode, then leaves the settings tab, and
    // only closes the screen when none of these is active.
    BackHandler {
        when {
            selected != null -> selected = null
            moving != null -> moving = null
            settings -> settings = false
            else -> onClose()
        }
    }
    val busy = state.pending != null || state.needsSnapshot
    // Keyed by slot position so a cell can be looked up directly; if two entries share a position,
    // associateBy keeps the last one.
    val inventory = remember(state.inventory) { state.inventory.associateBy { it.position } }
    val equipment = remember(state.equipment) { state.equipment.associateBy { it.position } }
    BoxWithConstraints(Modifier
      .fillMaxSize()
      .background(Color.Black.copy(dim))
      .safeDrawingPadding()
      .padding(horizontal = 14.dp, vertical = 8.dp)
      .testTag("inventory-gui")) {
      // Switches to compact sizing when either dimension is small, for example a 800x340 dp area
      // is compact because its height is under 360 dp.
      val compact = maxHeight < 360.dp || maxWidth < 720.dp
      val gap = if (compact) 8.dp else 16.dp
      if (LocalGui106.current) {
        // The inspected entry is passed only while it still equals an entry in the current
        // inventory or equipment lists, so a card for an item that changed or vanished drops out
        // after the next update.
        InventoryLegacyLayout(state, catalog, busy, settings, dim, inspected?.takeIf { item -> item in state.inventory || item in state.equipment }, moving, catalogError, { settings = it }, { dim = it}, onButton, onClose, onRefresh, { inspected = it; confirmingDelete = false },
          { position ->
            moving?.takeIf { it in state.inventory }?.let { onAction(InventoryAction(23, it, position)) }
            moving = null
          },
          { item ->
            if (!item.equipped) {
              // An unequipped item gets action code 19; equipped items take the unequip path
              // below.
              onAction(InventoryAction(19, item))
            } else if (item.id != 134 || item.position != 6) {
              // Picks the lowest free inventory index, e.g. with 5 slots and positions 0, 1 and 3
              // taken, free is 2; with no free slot nothing is sent.
              val free = (0 until state.slots).firstOrNull { it !in inventory }
              if (free != null) onAction(InventoryAction(
                if (item.id == 58 && item.position == 0) 32 else 4, item, free))
            }
          },
          { moving = it; inspected = null }, { selected = it; confirmingDelete = true })
      } else {
        Column(Modifier.fillMaxSize()) {
          Row(Modifier
            .fillMaxWidth()
            .height(if (compact) 48.dp else 56.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.Backpack, null, Modifier.size(22.dp), InventoryAccent)
            Text("ИНВЕНТАРЬ", Modifier
              .weight(1f)
              .padding(start = 9.dp),
              color = Color.White,
              fontSize = if (compact) 18.sp else 24.sp,
              fontWeight = FontWeight.Bold,
              maxLines = 1)
            // Money is shown only once the "m" key is known, grouped into thousands with the
            // Russian locale; before that a dash is shown.
            val money = if (state.knownValues.contains("m")) NumberFormat.getIntegerInstance(Locale.forLanguageTag("ru")).format(state.money) else "—"
            Text("₽ $money", Modifier.testTag("inventory-money"),
              color = Color.White, fontSize = if (compact) 14.sp else 20.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            // This header button sends button 12 to the caller, while the side Settings tile only
            // flips the local settings tab.
            IconButton(onClick = { onButton(12) }, Modifier.size(48.dp), enabled = !busy) {
              Icon(Icons.Outlined.Settings, null)
            }
            IconButton(onClick = onClose, Modifier.size(48.dp)) {
              Icon(Icons.Outlined.Close, null)
            }
          }
          Spacer(Modifier.height(6.dp))
          Row(Modifier
                .weight(1f)
                .fillMaxWidth(),
              horizontalArrangement = Arrangement.spacedBy(gap),
              verticalAlignment = Alignment.Top) {
          Column(Modifier
            .width(if (compact) 84.dp else 100.dp)
            .fillMaxHeight(),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start) {
            InventoryNavigation("Инвентарь",
              Icons.Outlined.Backpack,
              active = !settings,
              compact = compact,
              onClick = { settings = false })
            // Statistics is never highlighted here; it only sends button 11 and is disabled while
            // busy.
            InventoryNavigation("Статистика",
              Icons.Outlined.BarChart,
              active = false,
              compact = compact,
              enabled = !busy,
              onClick = { onButton(11) })
            InventoryNavigation("Настройки",
              Icons.Outlined.Settings,
              active = settings,
              compact = compact,
              onClick = { settings = true })
          }
          Column(Modifier.weight(1f).fillMaxHeight()) {
            Text(state.nickname.ifBlank { "—" }, Modifier.testTag("inventory-nickname"), color = Color.White, fontSize = if (compact) 17.sp else 24.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text("Уровень: ${state.level ?: "—"}   ID: ${state.playerId ?: "—"}",
              Modifier.testTag("inventory-profile"),
              color = InventoryMuted, fontSize = if (compact) 11.sp else 14.sp, maxLines = 1)
            Row(Modifier.weight(1f).fillMaxWidth().padding(top = gap), horizontalArrangement = Arrangement.spacedBy(gap)) {
              BoxWithConstraints(Modifier
                .width(if (compact) 48.dp else 60.dp)
                .fillMaxHeight()) {
                // Equipment slots are square with the column width, 48 dp compact or 60 dp
                // otherwise.
                val equipmentSize = maxWidth
                Column(Modifier
                  .fillMaxSize()
                  .verticalScroll(rememberScrollState()),
                  verticalArrangement = Arrangement.spacedBy(6.dp),
                  horizontalAlignment = Alignment.CenterHorizontally) {
                  // One cell per equipment slot index, empty or not; tapping an empty one sets
                  // selected to null, so no card opens.
                  for (slot in 0 until state.equipmentSlots) {
                    val entry = equipment[slot]
                    InventorySlot(entry, entry?.let { catalog[it.id] }, !busy,
                      Modifier
                        .size(equipmentSize)
                        .testTag(if (entry == null) "equipment-empty-$slot" else "equipment-item-$slot")) {
                      selected = entry; confirmingDelete = false
                    }
                  }
                }
              }
              GameItemImage("Надетый скин",
                Modifier.weight(1f).fillMaxHeight().testTag("inventory-skin"),
                preview = state.skinId?.let { GamePreview(2, it, size = 512) })
            }
          }
          Column(Modifier
            .weight(1.08f)
            .fillMaxHeight()
            .background(Color(0xB3252525), RoundedCornerShape(4.dp))
            .border(1.dp, InventoryBorder, RoundedCornerShape(6.dp))
            .padding(if (compact) 8.dp else 12.dp)) {
            if (settings) {
              Text("НАСТРОЙКИ", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
              Spacer(Modifier.height(16.dp))
              Text("Затемнение фона", color = InventoryMuted, fontSize = 12.sp)
              // The slider writes straight into dim, which the outer background reads, so the
              // overlay darkens live.
              Slider(dim, {dim = it}, Modifier.testTag("inventory-dim"), valueRange = 0.30f..0.60f, colors = SliderDefaults.colors(thumbColor = InventoryAccent, activeTrackColor = InventoryAccent))
            } else {
              Row(Modifier
                .fillMaxWidth()
                .heightIn(min = 32.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("ПРЕДМЕТЫ", Modifier.weight(1f), color = Color.White, fontSize = if (compact) 12.sp else 15.sp, fontWeight = FontWeight.SemiBold)
                // Weight and max weight each show a dash until their "w" and "mw" keys are known.
                Text("${if (state.knownValues.contains("w")) "${state.weight}" else "—"} / ${if (state.knownValues.contains("mw")) "${state.maxWeight}" else "—"} кг", Modifier.testTag("inventory-weight"), color = InventoryMuted, fontSize = if (compact) 10.sp else 12.sp)
                // Refresh is blocked only by a pending request, not by needsSnapshot, so it stays
                // usable while a snapshot is awaited.
                IconButton(onClick = onRefresh, Modifier.size(48.dp), enabled = state.pending == null) {
                  Icon(Icons.Outlined.Settings, null)
                }
              }
              if (moving != null) Text(
                "Выберите свободную ячейку",
                color = InventoryMuted,
                fontSize = 11.sp
              )
              Spacer(Modifier.height(6.dp))
              LazyVerticalGrid(columns = GridCells.Adaptive(60.dp),
                Modifier
                  .weight(1f)
                  .testTag("inventory-grid"),
                verticalArrangement = Arrangement.spacedBy(5.dp),
                horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                // Position is the item key, so cells keep their identity as items move between
                // positions.
                items((0 until state.slots).toList(), key = { it }) { position ->
                  val item = inventory[position]
                  InventorySlot(item, item?.let { catalog[it.id] }, !busy, Modifier.aspectRatio(1f)) {
                    // In move mode any tapped cell, empty or occupied, becomes the target, and
                    // move mode is cleared whether or not a request was sent.
                    if (moving != null) {
                      moving?.takeIf { it in state.inventory }?.let { onAction(InventoryAction(23, it, position)) }
                      moving = null
                    } else if (item != null) {
                      selected = item; confirmingDelete = false
                    }
                  }
                }
              }
            }
          }
          }
          (state.message ?: catalogError)?.takeIf(String::isNotBlank)?.let {
            // A state message takes priority over the catalog error; a blank value shows nothing.
            Text(inventoryText(it),
              Modifier.padding(top = 4.dp),
              color = InventoryMuted,
              fontSize = 11.sp,
              maxLines = 1,
              overflow = TextOverflow.Ellipsis)
          }
        }
      }
      // The card is drawn over both layouts and only while the selected entry still equals one in
      // the state, so a state update that changes or removes it closes the card.
      val item = selected?.takeIf { it in state.inventory || it in state.equipment }
      if (item != null) {
        val definition = catalog[item.id]
        // Tapping the dimmed area outside the card closes it.
        Box(Modifier
          .fillMaxSize()
          .background(Color.Black.copy(0.72f))
          .clickable { selected = null }, contentAlignment = Alignment.Center) {
          Column(Modifier
            .widthIn(max = 390.dp)
            .fillMaxWidth()
            .heightIn(max = this@BoxWithConstraints.maxHeight)
            .background(Color(0xFF252525), RoundedCornerShape(5.dp))
            // Клики по карточке не закрывают её.
            .clickable {}
            .verticalScroll(rememberScrollState())
            .padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Items missing from the catalog fall back to a title built from their id.
            Text(inventoryText(definition?.name ?: "Предмет #${item.id}"),
              color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            definition?.description?.takeIf(String::isNotBlank)?.let {
              Text(inventoryText(it),
                color = InventoryMuted, fontSize = 12.sp)
            }
            if (item.plate.isNotBlank()) Text(item.plate, color = InventoryMuted)
            // The confirmation branch is checked first, so a delete started from the legacy layout
            // shows it even for equipped items.
            when {
              confirmingDelete -> {
                // Items with id 134 or 58 get a different confirmation wording from all other
                // items.
                Text(
                  if (item.id == 134 || item.id == 58) "Удалить выбранный предмет?"
                  else "Удалить одну единицу предмета?",
                  color = Color.White, fontSize = 14.sp)
                InventoryActionButton("Подтвердить удаление", !busy) {
                  onAction(InventoryAction(18, item)); selected = null }
              }
              // Equipped id 134 at position 6 gets no action button, leaving only Back; other
              // equipped items use the same free-slot rule and codes as the legacy path.
              item.equipped -> if (item.id != 134 || item.position != 6) {
                val free = (0 until state.slots).firstOrNull { it !in inventory }
                // Disabled when the inventory has no free slot, so the click never runs with a
                // null target.
                InventoryActionButton("Снять в инвентарь", !busy && free != null) {
                  if (free != null) {
                    onAction(InventoryAction(
                      if (item.id == 58 && item.position == 0) 32 else 4, item, free))
                    selected = null
                  }
                }
              }
              else -> {
                InventoryActionButton("Использовать / надеть", !busy) {
                  onAction(InventoryAction(19, item)); selected = null }
                InventoryActionButton("Переместить", !busy) {
                  // Starts move mode and closes the card; the next grid tap supplies the target
                  // position.
                  moving = item; selected = null }
                // Delete only switches the card to its confirmation step; nothing is sent until
                // the user confirms.
                InventoryActionButton("Удалить", !busy) { confirmingDelete = true }
              }
            }
            // Back is always enabled, even while busy, so the card can be closed at any time.
            InventoryActionButton("Назад", true) { selected = null }
          }
        }
      }
    }
  }

/**
 * Side-menu tile whose icon and label turn accent and white and gain an accent underline when
 * active; when disabled, clicks are ignored.
 */
@Composable
private fun InventoryNavigation(label: String, icon: ImageVector, active: Boolean, compact: Boolean, enabled: Boolean = true, onClick: () -> Unit) {
  Column(Modifier
    .fillMaxWidth()
    .heightIn(min = 58.dp)
    .background(Color(0xB3252525), RoundedCornerShape(4.dp))
    .clickable(enabled, onClick = onClick)
    .padding(5.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
    verticalArrangement = Arrangement.spacedBy(4.dp)) {
    Icon(icon, null, Modifier.size(25.dp), if (active) InventoryAccent else InventoryMuted)
    Text(label, color = if (active) Color.White else InventoryMuted, fontSize = if (compact) 10.sp else 12.sp, fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal, maxLines = 1)
    if (active) HorizontalDivider(Modifier.fillMaxWidth(), color = InventoryAccent)
  }
}

/**
 * Draws one square cell with the item image, a one-line name and, for plain stackable items, a
 * count badge; empty cells stay clickable when enabled.
 */
@Composable
fun InventorySlot(item: InventoryEntry?, definition: InventoryDefinition?, enabled: Boolean, modifier: Modifier, onClick: () -> Unit) {
  // When LocalGui106.current is true, slots use the smaller corner radius.
  val radius = if (LocalGui106.current) 4.dp else 8.dp
  Box(modifier = modifier
    .background(Color(0xB3000000), RoundedCornerShape(radius))
    .border(1.dp, InventoryBorder, RoundedCornerShape(radius))
    .clickable(enabled, onClick = onClick), contentAlignment = Alignment.TopStart) {
    if (item != null) {
      Column(Modifier
        .fillMaxSize()
        .padding(3.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        val label = definition?.name ?: "Предмет #${item.id}"
        // The catalog image path falls back to an empty string, and the preview is derived from
        // the entry and its definition.
        GameItemImage(label, Modifier.weight(1f).fillMaxWidth(), definition?.image.orEmpty(), ClientInventoryProtocol.preview(item, definition))
        // Unlike the card title, the caption falls back to just "#id" to fit the narrow cell.
        Text(inventoryText(definition?.name ?: "#${item.id}"),
          color = Color.White,
          fontSize = 10.sp,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis)
      }
      // The count badge is hidden for ids 134 and 58, for items with a plate, and for equipped
      // items.
      if (item.id != 134 && item.id != 58 && item.plate.isBlank() && !item.equipped) {
        Text("${item.count} шт.", Modifier
          .align(Alignment.TopEnd)
          .background(Color(0xCC111115))
          .padding(2.dp), color = Color.White, fontSize = 10.sp)
      }
    }
  }
}

/**
 * Full-width accent button with a minimum height of 48 dp, shared by every action in the item
 * card.
 */
@Composable
private fun InventoryActionButton(label: String, enabled: Boolean, action: () -> Unit) {
  Button(onClick = action,
    modifier = Modifier
      .fillMaxWidth()
      .heightIn(min = 48.dp),
    enabled = enabled,
    shape = RoundedCornerShape(6.dp),
    colors = ButtonDefaults.buttonColors(containerColor = InventoryAccent)) {
    Text(label, fontSize = 13.sp)
  }
}

/**
 * Removes color codes first and then passes the text through ClientBranding.text; every catalog
 * name, description and status message on screen goes through here.
 */
private fun inventoryText(text: String): String =
  ClientBranding.text(NativeDialogContent.stripColors(text))
