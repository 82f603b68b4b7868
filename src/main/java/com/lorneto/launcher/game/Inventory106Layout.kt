/*
 * Compose building blocks for an inventory screen: a grid cell that draws the slot at one
 * position, a detail strip that previews the inspected entry next to a refresh button, a
 * translucent panel box, side-rail tabs and action buttons. The cell and the detail strip read the
 * same inspected and moving entries from the caller. While an entry is moving, clicks on empty
 * cells go to onDestination and the detail header shows a prompt to pick a cell. Rail tabs and
 * action buttons both draw their icon through Inventory106Glyph, which prefers a drawable resource
 * over the vector fallback.
 */
package com.lorneto.launcher.game

import androidx.compose.foundation.Image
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
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorneto.launcher.core.game.ClientBranding
import com.lorneto.launcher.core.game.ClientInventoryProtocol
import com.lorneto.launcher.core.game.InventoryDefinition
import com.lorneto.launcher.core.game.InventoryEntry
import com.lorneto.launcher.core.game.InventoryGuiState
import com.lorneto.launcher.core.game.NativeDialogContent

/**
 * Looks up the entry at position in inventory and its definition in catalog by the entry's id. A
 * position missing from inventory is drawn as an empty slot, and an id missing from catalog leaves
 * definition null. The slot is not clickable while busy is true.
 */
@Composable
internal fun LazyGridItemScope.InventoryCell(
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
            // Every other click goes to onSelect, including a click on an empty slot when nothing
            // is moving, which hands onSelect a null entry. The remember keys rebuild this lambda
            // whenever the entry, the moving state, the position or either callback changes.
            if (entry == null && moving != null) onDestination(position) else onSelect(entry)
        }
    }
    // Empty and filled slots get different test tags, so position 7 without an entry is tagged
    // "inventory-empty-7". The red border is drawn only on a non-null entry equal to inspected, so
    // an empty slot is never outlined.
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
                    DonateRed,
                    RoundedCornerShape(4.dp)
                ) else Modifier
            ),
        onClick
    )
}

@Composable
internal fun BoxScope.InventoryDetail(
    inspected: InventoryEntry?,
    catalog: Map<Int, InventoryDefinition>,
    state: InventoryGuiState,
    onRefresh: () -> Unit,
    moving: InventoryEntry?
) {
    // The inspected entry, or null when nothing is inspected; every line below keys off it.
    val selected = inspected
    val definition = selected?.let { catalog[it.id] }
    Row(
        Modifier
            .fillMaxSize()
            .padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The 55dp image column appears only when an entry is selected. The name falls back to the
        // id label, and the image path falls back to an empty string when the catalog has no
        // definition.
        if (selected != null) GameItemImage(
            definition?.name ?: "Предмет #${selected.id}",
            Modifier
                .width(55.dp)
                .fillMaxHeight(),
            definition?.image.orEmpty(),
            ClientInventoryProtocol.preview(selected, definition)
        )
        Column(
            Modifier
                .weight(1f)
                .fillMaxHeight()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The header text has a fixed priority: the free-cell prompt while an entry is moving,
            // even if one is also selected; otherwise the definition name, then the id label, then
            // the pick-an-item placeholder when nothing is selected.
            Text(
                when {
                    moving != null -> "Выберите свободную ячейку"
                    else -> definition?.name
                        ?: if (selected != null) "Предмет #${selected.id}" else "Выберите предмет"
                }, color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold
            )
            // A blank or missing description adds no line. Otherwise it runs through
            // NativeDialogContent.stripColors and then ClientBranding.text.
            definition?.description?.takeIf { it.isNotBlank() }?.let {
                Text(
                    ClientBranding.text(NativeDialogContent.stripColors(it)),
                    color = Color.LightGray,
                    fontSize = 10.sp
                )
            }
            // The plate line appears only for a selected entry with a non-blank plate.
            selected?.plate?.takeIf { it.isNotBlank() }
                ?.let { Text(it, color = Color.LightGray, fontSize = 10.sp) }
        }
        // Refresh stays disabled while state.pending is non-null.
        IconButton(
            onRefresh,
            Modifier.size(48.dp),
            state.pending == null
        ) {
            Icon(Icons.Default.Refresh, contentDescription = null)
        }
    }
}

/**
 * A rail tab is at least 55dp tall with 5dp vertical padding, which leaves at least 45dp of
 * content height for the 22dp glyph and the 10sp label line.
 */
private const val RAIL_ITEM_HEIGHT_DP = 55

private const val RAIL_ITEM_HORIZONTAL_PADDING_DP = 2

private const val RAIL_ITEM_VERTICAL_PADDING_DP = 5

private const val RAIL_LABEL_FONT_SIZE_SP = 8

private const val RAIL_LABEL_LINE_HEIGHT_SP = 10

@Composable
internal fun Inventory106Panel(modifier: Modifier, content: @Composable BoxScope.() -> Unit) {
    // The background uses alpha 0xB3, about 70% opacity, clipped to 4dp rounded corners.
    Box(
        modifier = modifier.background(Color(0xB3252525), RoundedCornerShape(4.dp)),
        contentAlignment = Alignment.TopStart,
        content = content
    )
}

@Composable
internal fun Inventory106Rail(
    label: String,
    icon: ImageVector,
    selected: Boolean,
    enabled: Boolean = true,
    image: Int? = null,
    onClick: () -> Unit
) {
    // Background and clickable come before padding, so the selected highlight and the touch area
    // both cover the padded edges. Role.Tab lets accessibility services announce the item as a
    // tab.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = RAIL_ITEM_HEIGHT_DP.dp)
            .background(if (selected) Color(0x9038383D) else Color.Transparent)
            .clickable(enabled = enabled, role = Role.Tab, onClick = onClick)
            .padding(
                horizontal = RAIL_ITEM_HORIZONTAL_PADDING_DP.dp,
                vertical = RAIL_ITEM_VERTICAL_PADDING_DP.dp
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Inventory106Glyph(
            image,
            icon,
            if (selected) DonateRed else Color.LightGray
        )
        // The label is held to one unwrapped, ellipsized line, so a long label cannot make the tab
        // taller.
        Text(
            text = label,
            modifier = Modifier.fillMaxWidth(),
            color = if (selected) Color.White else Color.LightGray,
            fontSize = RAIL_LABEL_FONT_SIZE_SP.sp,
            letterSpacing = 0.sp,
            textAlign = TextAlign.Center,
            lineHeight = RAIL_LABEL_LINE_HEIGHT_SP.sp,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1
        )
    }
}

// Action button of the inventory layout and the glyph it draws, which shows either a
// resource image or a fallback icon.

@Composable
internal fun Inventory106Action(
    label: String,
    icon: ImageVector,
    tag: String,
    enabled: Boolean,
    image: Int? = null,
    onClick: () -> Unit,
) {
    // As with the rail tab, clickable comes before padding, so the whole rounded card takes
    // touches. A disabled button greys both its glyph and its label.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .testTag(tag)
            .background(Color(0xB3252525), RoundedCornerShape(4.dp))
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Inventory106Glyph(
            image = image,
            fallback = icon,
            tint = if (enabled) Color.White else Color.Gray,
        )
        Text(
            text = label,
            color = if (enabled) Color.White else Color.Gray,
            fontSize = 8.sp,
            letterSpacing = 0.sp,
            lineHeight = 10.sp,
            textAlign = TextAlign.Center,
            softWrap = false,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * A non-null image resource id wins over the vector fallback, and both are drawn at 22dp.
 * ColorFilter.tint uses SrcIn blending by default, so the resource keeps its alpha but takes on
 * the tint colour.
 */
@Composable
private fun Inventory106Glyph(
    image: Int?,
    fallback: ImageVector,
    tint: Color,
) {
    if (image == null) {
        Icon(imageVector = fallback, contentDescription = null, tint = tint, modifier = Modifier.size(22.dp))
    } else {
        Image(
            painter = painterResource(image),
            contentDescription = null,
            colorFilter = ColorFilter.tint(tint),
            modifier = Modifier.size(22.dp),
        )
    }
}
