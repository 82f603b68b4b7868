package com.lorneto.launcher.game

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private const val RAIL_ITEM_HEIGHT_DP = 55

private const val RAIL_ITEM_HORIZONTAL_PADDING_DP = 2

private const val RAIL_ITEM_VERTICAL_PADDING_DP = 5

private const val RAIL_LABEL_FONT_SIZE_SP = 8

private const val RAIL_LABEL_LINE_HEIGHT_SP = 10

@Composable
private fun Inventory106Panel(modifier: Modifier, content: @Composable BoxScope.() -> Unit) {
    // Background alpha 0xB3 is 179 of 255, about 70% opaque, so what lies behind the panel shows
    // through.
    Box(
        modifier = modifier.background(Color(0xB3252525), RoundedCornerShape(4.dp)),
        contentAlignment = Alignment.TopStart,
        content = content
    )
}

/**
 * With enabled false, only the click is turned off; the selected colours still apply.
 */
@Composable
private fun Inventory106Rail(
    label: String,
    icon: ImageVector,
    selected: Boolean,
    enabled: Boolean = true,
    image: Int? = null,
    onClick: () -> Unit
) {
    // Background and clickable come before padding, so the highlight and the tap area cover the
    // whole item, padding included. heightIn sets only a minimum, so taller content makes the item
    // taller.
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
            if (selected) donateRed else Color.LightGray
        )
        // A single unwrapped line with an ellipsis keeps each item's height steady. A long label
        // is cut to the item width less 4dp of padding.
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
