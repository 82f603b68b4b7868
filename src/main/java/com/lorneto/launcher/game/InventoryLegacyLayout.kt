/*
 * Renders an inventory window in Compose as a header row, a three-column body and an optional
 * status line, all drawn from the passed InventoryGuiState and item catalog. The body puts a tab
 * rail beside an equipment column with the skin image, and a panel that shows either the bag grid,
 * a detail strip and action buttons, or a background-dim slider, depending on the settings flag.
 * Bag and equipment lists are re-keyed by position so each cell can look up its occupant directly.
 * The inspected and moving entries belong to the caller, and every change is reported through
 * callbacks rather than applied here. Private helpers draw the panels, tabs and action buttons.
 */
package com.lorneto.launcher.game

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.heightIn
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
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.outlined.Backpack
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.Checkroom
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.ShoppingCart
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorneto.launcher.core.game.ClientBranding
import com.lorneto.launcher.core.game.ClientInventoryProtocol
import com.lorneto.launcher.core.game.GamePreview
import com.lorneto.launcher.core.game.InventoryDefinition
import com.lorneto.launcher.core.game.InventoryEntry
import com.lorneto.launcher.core.game.InventoryGuiState
import com.lorneto.launcher.core.game.NativeDialogContent
import java.text.NumberFormat
import java.util.Locale

/**
 * Stateless window body: every control reads its state from the parameters and reports back
 * through a callback. While busy is true the shop, statistics tab, slots and action buttons are
 * disabled. The close button, the inventory and settings tabs, the slider and the refresh button
 * do not check busy; refresh is gated by s.pending instead.
 */
@Composable
fun InventoryLegacyLayout(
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
    onDelete: (InventoryEntry) -> Unit
) {
    // Position-to-entry maps let each grid cell find its item in one lookup. They are rebuilt only
    // when the list key changes. If two entries share a position, associateBy keeps the later one,
    // so only that entry is drawn.
    val bag = remember(s.inventory) { s.inventory.associateBy { it.position } }
    val equipment = remember(s.equipment) { s.equipment.associateBy { it.position } }
    // A font scale above 1.15 widens the rail from 88 to 96 dp. For example, fontScale 1.3 gives
    // 96 dp and 1.0 gives 88 dp. The same width is applied to the title text so the header lines
    // up with the tab column below.
    val narrow = LocalDensity.current.fontScale > 1.15f
    val rail = if (narrow) 96.dp else 88.dp
    // Weight and capacity appear only when their keys are in knownValues; otherwise a dash is
    // shown, so a default value is never presented as real data. For example, knownValues {"w"}
    // with weight 12 renders "12 / — кг".
    val weight = if ("w" in s.knownValues) s.weight.toString() else "—"
    val capacity = if ("mw" in s.knownValues) s.maxWeight.toString() else "—"

    Column(
        Modifier.fillMaxSize().testTag("inventory-legacy-window"),
        Arrangement.spacedBy(8.dp),
        Alignment.Start
    ) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 48.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(
                "ИНВЕНТАРЬ", Modifier.width(rail), maxLines = 1,
                color = Color.White, fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
            Column(
                Modifier.weight(1f), Arrangement.Top, Alignment.Start
            ) {
                // A null or blank nickname falls back to a dash.
                Text(
                    s.nickname?.takeIf { it.isNotBlank() } ?: "—",
                    Modifier.testTag("inventory-nickname"), maxLines = 1,
                    color = Color.White, fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    "Уровень: ${s.level ?: "—"}   ID: ${s.playerId ?: "—"}",
                    Modifier.testTag("inventory-profile"), maxLines = 2,
                    color = Color(0xFFB7B8C0), fontSize = 9.sp,
                    lineHeight = 12.sp
                )
            }
            // Money is gated by the "m" key like weight and grouped with the Russian locale's
            // separator, so 1234567 is shown in three-digit groups.
            val money = if ("m" in s.knownValues) {
                NumberFormat.getIntegerInstance(Locale.forLanguageTag("ru"))
                    .format(s.money)
            } else "—"
            Text(
                "₽ $money", Modifier.testTag("inventory-money")
                    .widthIn(max = 160.dp), maxLines = 1,
                color = Color.White, fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis
            )
            // The shop control is a clickable column rather than an IconButton, so the icon and
            // caption share one 58 dp wide touch target. Clicking it sends code 12 through
            // onButton.
            Column(
                Modifier.width(58.dp).heightIn(min = 48.dp)
                    .testTag("inventory-shop")
                    .clickable(
                        enabled = !busy, role = Role.Button
                    ) { onButton(12) },
                Arrangement.Center, Alignment.CenterHorizontally
            ) {
                Icon(
                    Icons.Outlined.ShoppingCart, null,
                    Modifier.size(20.dp), tint = DonateRed
                )
                Text(
                    "Магазин", Modifier.fillMaxWidth(),
                    color = Color.White, fontSize = 8.sp,
                    letterSpacing = 0.sp,
                    textAlign = TextAlign.Center, maxLines = 1,
                    lineHeight = 11.sp
                )
            }
            // Close stays enabled while busy, so the window can always be dismissed.
            IconButton(
                onClick = onClose,
                Modifier.size(48.dp).testTag("inventory-close")
            ) {
                Icon(
                    Icons.Filled.Close, null, tint = Color.White,
                    modifier = Modifier.size(22.dp)
                )
            }
        }
        // The body row takes all height left over after the header and the optional status line.
        Row(
            Modifier.weight(1f).fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            LegacyInventoryPanel(
                Modifier.width(rail).fillMaxHeight()
            ) {
                Column(
                    Modifier.fillMaxSize()
                        .verticalScroll(rememberScrollState()),
                    Arrangement.spacedBy(4.dp), Alignment.Start
                ) {
                    // The inventory and settings tabs only flip the settings flag through
                    // onSettings. Statistics is never drawn as active; instead it sends code 11
                    // through onButton and is disabled while busy.
                    LegacyInventoryTab(
                        "Инвентарь", Icons.Outlined.Backpack, !settings
                    ) { onSettings(false) }
                    LegacyInventoryTab(
                        "Статистика", Icons.Outlined.BarChart, false,
                        enabled = !busy
                    ) { onButton(11) }
                    LegacyInventoryTab(
                        "Настройки", Icons.Outlined.Settings, settings
                    ) { onSettings(true) }
                }
            }
            // Weights 1 and 1.18 split the width left after the rail, so the items panel gets
            // about 1.18 / 2.18, roughly 54 percent of it.
            Row(
                Modifier.weight(1f).fillMaxHeight()
                    .testTag("inventory-character-panel"),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                Column(
                    Modifier.width(48.dp).fillMaxHeight()
                        .verticalScroll(rememberScrollState()),
                    Arrangement.spacedBy(5.dp), Alignment.Start
                ) {
                    // One cell is drawn per index from 0 to equipmentSlots - 1, and an index with
                    // no entry renders empty. An entry whose position falls outside that range is
                    // never drawn.
                    repeat(s.equipmentSlots) { position ->
                        val item = equipment[position]
                        // A click passes the cell's entry, or null for an empty cell, to onSelect.
                        // Unlike bag cells, equipment cells ignore moving, so an empty equipment
                        // cell never becomes a move destination.
                        InventorySlot(
                            item,
                            item?.let { catalog[it.id] },
                            !busy,
                            Modifier.size(48.dp).testTag(
                                if (item == null) "equipment-empty-$position"
                                else "equipment-item-$position"
                            ).then(
                                if (item != null && item == inspected) {
                                    // The highlight requires a non-null item, so an empty cell
                                    // never matches a null inspected entry. The match itself is
                                    // decided by InventoryEntry's equals.
                                    Modifier.border(
                                        1.dp, DonateRed, RoundedCornerShape(4.dp)
                                    )
                                } else Modifier
                            )
                        ) { onSelect(item) }
                    }
                }
                // The skin image fills the rest of the character panel, and a preview is built
                // only when skinId is non-null.
                GameItemImage(
                    "Надетый скин",
                    Modifier.weight(1f).fillMaxHeight()
                        .testTag("inventory-skin"),
                    preview = s.skinId?.let {
                        GamePreview(
                            2, it, 0, 0, 512
                        )
                    }
                )
            }
            // This panel's content switches wholesale on settings. The settings view replaces the
            // grid, the detail strip and the action row together.
            LegacyInventoryPanel(
                Modifier.weight(1.18f).fillMaxHeight()
                    .testTag("inventory-items-panel")
            ) {
                Column(
                    Modifier.fillMaxSize().padding(6.dp),
                    Arrangement.spacedBy(5.dp), Alignment.Start
                ) {
                    Row(
                        Modifier.fillMaxWidth().heightIn(min = 32.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        Text(
                            if (settings) "НАСТРОЙКИ" else "ПРЕДМЕТЫ",
                            Modifier.weight(1f), maxLines = 1,
                            color = Color.White, fontSize = 11.sp,
                            fontWeight = FontWeight.Bold
                        )
                        // The weight readout is hidden in settings mode so only the heading
                        // remains.
                        if (!settings) {
                            Text(
                                "$weight / $capacity кг",
                                Modifier.testTag("inventory-weight"),
                                maxLines = 1, color = Color(0xFFB7B8C0),
                                fontSize = 9.sp
                            )
                        }
                    }
                    if (settings) {
                        Column(
                            Modifier.fillMaxWidth().weight(1f)
                                .verticalScroll(rememberScrollState()),
                            Arrangement.Top, Alignment.Start
                        ) {
                            Text(
                                "Затемнение фона", color = Color.White,
                                fontSize = 12.sp
                            )
                            // The slider limits picks to 0.30–0.60. Each drag value goes to onDim,
                            // and the thumb moves only when the caller passes the new dim back in.
                            Slider(
                                value = dim, onValueChange = onDim,
                                Modifier.testTag("inventory-dim"),
                                valueRange = 0.30f..0.60f,
                                colors = SliderDefaults.colors(
                                    thumbColor = DonateRed,
                                    activeTrackColor = DonateRed
                                )
                            )
                        }
                    } else {
                        // A fixed four-column grid. Each cell is square because aspectRatio(1f)
                        // follows the column width, with a 48 dp minimum height.
                        LazyVerticalGrid(
                            columns = GridCells.Fixed(4),
                            modifier = Modifier.fillMaxWidth().weight(1f)
                                .testTag("inventory-grid"),
                            verticalArrangement = Arrangement.spacedBy(5.dp),
                            horizontalArrangement = Arrangement.spacedBy(5.dp)
                        ) {
                            // The count overload yields slot indices 0 until s.slots. Keying by
                            // index keeps each cell's identity stable while items move between
                            // positions.
                            items(s.slots, key = { it }) { position ->
                                val item = bag[position]
                                InventorySlot(
                                    item,
                                    item?.let { catalog[it.id] },
                                    !busy,
                                    Modifier.fillMaxWidth()
                                        .heightIn(min = 48.dp)
                                        .aspectRatio(1f).testTag(
                                            if (item == null) {
                                                "inventory-empty-$position"
                                            } else "inventory-item-$position"
                                        ).then(
                                            if (item != null && item == inspected) {
                                                Modifier.border(
                                                    1.dp, DonateRed,
                                                    RoundedCornerShape(4.dp)
                                                )
                                            } else Modifier
                                        )
                                ) {
                                    // While an item is being moved, an empty cell picks the destination.
                                    if (item == null && moving != null) {
                                        // During a move, clicking an occupied cell still goes to
                                        // onSelect rather than choosing a destination.
                                        onDestination(position)
                                    } else onSelect(item)
                                }
                            }
                        }
                        Row(
                            Modifier.fillMaxWidth().height(58.dp)
                                .testTag("inventory106-item-detail"),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(5.dp)
                        ) {
                            // The definition is null when the catalog lacks the id. Name fields
                            // then fall back to "Предмет #id".
                            val selectedDefinition = inspected?.let {
                                catalog[it.id]
                            }
                            // The thumbnail is drawn only while something is inspected, using a
                            // preview that ClientInventoryProtocol builds from the entry and its
                            // definition.
                            if (inspected != null) GameItemImage(
                                selectedDefinition?.name
                                    ?: "Предмет #${inspected.id}",
                                Modifier.size(38.dp),
                                imageUrl = selectedDefinition?.image ?: "",
                                preview = ClientInventoryProtocol.preview(
                                    inspected, selectedDefinition
                                )
                            )
                            Column(
                                Modifier.weight(1f).fillMaxHeight()
                                    .verticalScroll(rememberScrollState()),
                                Arrangement.Top, Alignment.Start
                            ) {
                                Text(
                                    when {
                                        // While moving, the title prompts for a free cell
                                        // regardless of what is inspected. Otherwise it falls back
                                        // from the catalog name, to the id, to a generic prompt.
                                        moving != null -> "Выберите свободную ячейку"
                                        else -> selectedDefinition?.name
                                            ?: inspected?.let {
                                                "Предмет #${it.id}"
                                            } ?: "Выберите предмет"
                                    }, color = Color.White, fontSize = 10.sp,
                                    fontWeight = FontWeight.Bold, lineHeight = 13.sp
                                )
                                // The description goes through legacyInventoryText and is skipped
                                // when blank.
                                selectedDefinition?.description
                                    ?.takeIf { it.isNotBlank() }?.let {
                                        Text(
                                            legacyInventoryText(it), color = Color(0xFFB7B8C0), fontSize = 9.sp,
                                            lineHeight = 12.sp
                                        )
                                    }
                                // A non-blank plate on the inspected entry is shown as an extra
                                // line.
                                inspected?.plate?.takeIf { it.isNotBlank() }?.let {
                                    Text(
                                        it, color = Color.LightGray,
                                        fontSize = 9.sp
                                    )
                                }
                            }
                            // Refresh depends only on s.pending being null, not on busy or on a
                            // selection.
                            IconButton(
                                onClick = onRefresh,
                                Modifier.size(48.dp), enabled = s.pending == null
                            ) {
                                Icon(
                                    Icons.Filled.Refresh, null, tint = Color.White,
                                    modifier = Modifier.size(22.dp)
                                )
                            }
                        }
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // An equipped item can only be taken off into a free bag slot;
                            // item 134 in equipment slot 6 cannot be taken off.
                            val hasFreeSlot = inspected != null &&
                                    inspected.equipped &&
                                    !(inspected.id == 134 && inspected.position == 6) &&
                                    (0 until s.slots).any { it !in bag }
                            // The first action reads as taking off for an equipped entry and as
                            // using otherwise. It is enabled when not busy and something is
                            // inspected that is either unequipped or has a free bag slot to go to.
                            // For example, with 16 slots and positions 0–15 all in bag, an
                            // equipped entry cannot be taken off.
                            LegacyInventoryAction(
                                when (inspected?.equipped) {
                                    true -> "Снять"
                                    else -> "Использовать"
                                }, Icons.Outlined.Checkroom,
                                "inventory106-use",
                                !busy && inspected != null &&
                                        (!inspected.equipped || hasFreeSlot),
                                Modifier.weight(1f)
                            ) { inspected?.let(onUse) }
                            // Moving and deleting are disabled for equipped entries, so those
                            // actions only receive bag items.
                            LegacyInventoryAction(
                                "Переместить", Icons.Outlined.SwapHoriz,
                                "inventory106-move",
                                !busy && inspected != null && !inspected.equipped,
                                Modifier.weight(1f)
                            ) { inspected?.let(onMove) }
                            // Delete fires onDelete straight away; this layout shows no
                            // confirmation step.
                            LegacyInventoryAction(
                                "Удалить", Icons.Outlined.DeleteOutline,
                                "inventory106-delete",
                                !busy && inspected != null && !inspected.equipped,
                                Modifier.weight(1f)
                            ) { inspected?.let(onDelete) }
                        }
                    }
                }
            }
        }
        (s.message ?: catalogError)?.takeIf {
            // s.message takes precedence. A non-null but blank message therefore hides
            // catalogError as well, because the elvis picks the message before takeIf drops it.
            it.isNotBlank()
        }?.let {
            // At most two lines are shown, with color codes stripped and branding applied.
            Text(
                legacyInventoryText(it), color = Color.LightGray, fontSize = 11.sp,
                maxLines = 2
            )
        }
    }
}

/**
 * Color codes are stripped before ClientBranding.text runs, so branding works on plain text.
 */
private fun legacyInventoryText(value: String): String =
    ClientBranding.text(NativeDialogContent.stripColors(value))

/**
 * A panel is a translucent dark fill with a faint white border in the same 4 dp shape. Content is
 * placed from the top-start corner of the Box.
 */
@Composable
private fun LegacyInventoryPanel(
    modifier: Modifier,
    content: @Composable BoxScope.() -> Unit
) {
    Box(modifier.background(
        Color(0xB31D1D21), RoundedCornerShape(4.dp)
    ).border(
        1.dp, Color.White.copy(alpha = 0.09f), RoundedCornerShape(4.dp)
    ), Alignment.TopStart, content = content)
}

/**
 * A rail tab exposes Role.Tab and the selected semantic for accessibility. The active tab gets a
 * tinted background, an accent-colored icon and a 2 dp bar at its start edge.
 */
@Composable
private fun LegacyInventoryTab(
    label: String,
    icon: ImageVector,
    active: Boolean,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    Box(
        Modifier.fillMaxWidth().heightIn(min = 58.dp).height(IntrinsicSize.Min).semantics {
            selected = active
        }.background(
            if (active) Color(0x4038383D)
            else Color.Transparent
        ).clickable(enabled, role = Role.Tab, onClick = onClick),
        Alignment.TopStart
    ) {
        // The bar is drawn before the column, so the icon and label sit on top of it.
        if (active) Box(
            Modifier.align(Alignment.CenterStart).width(2.dp)
                .fillMaxHeight().background(DonateRed)
        )
        Column(
            Modifier.fillMaxWidth().padding(
                horizontal = 3.dp, vertical = 5.dp
            ), Arrangement.spacedBy(3.dp), Alignment.CenterHorizontally
        ) {
            Icon(
                icon, null, Modifier.size(22.dp), tint = if (active) {
                    DonateRed
                } else Color.LightGray
            )
            // softWrap false with maxLines 1 keeps each tab label on a single line even at large
            // font scales.
            Text(
                label, Modifier.fillMaxWidth(), color = Color.White, fontSize = 9.sp,
                letterSpacing = 0.sp
                , textAlign = TextAlign.Center, softWrap = false,
                maxLines = 1, lineHeight = 12.sp
            )
        }
    }
}

/**
 * An action button is a weighted column of icon and compact label. A disabled button turns both
 * gray.
 */
@Composable
private fun LegacyInventoryAction(
    label: String,
    icon: ImageVector,
    tag: String,
    enabled: Boolean,
    modifier: Modifier,
    onClick: () -> Unit
) {
    // Padding comes after clickable, so the whole rounded background, padding included, is the
    // touch target.
    Column(
        modifier.heightIn(min = 56.dp).testTag(tag).background(
            Color(0x8038383D), RoundedCornerShape(3.dp)
        ).clickable(enabled, role = Role.Button, onClick = onClick).padding(3.dp),
        Arrangement.spacedBy(2.dp, Alignment.CenterVertically),
        Alignment.CenterHorizontally
    ) {
        Icon(
            icon, null, Modifier.size(20.dp), tint = if (enabled) DonateRed else Color.Gray
        )
        // The fixed 18 dp height keeps all three buttons' labels the same height, whatever their
        // text length.
        GuiCompactLabel(
            label, 8.sp, Modifier.fillMaxWidth().height(18.dp), if (enabled) Color.White else Color.Gray
        )
    }
}
