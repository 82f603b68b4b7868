package com.lorneto.launcher.game

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Action button of the inventory layout and the glyph it draws, which shows either a
// resource image or a fallback icon.

@Composable
private fun Inventory106Action(
    label: String,
    icon: ImageVector,
    tag: String,
    enabled: Boolean,
    image: Int? = null,
    onClick: () -> Unit,
) {
    // Padding comes after clickable and background, so the touch target and the dark fill cover
    // the whole tile, padding included. When disabled, clicks are ignored but the tile still
    // shows, greyed.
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
        // Long labels are cut to one ellipsized line instead of wrapping.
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

@Composable
private fun Inventory106Glyph(
    image: Int?,
    fallback: ImageVector,
    tint: Color,
) {
    // Null means no drawable resource id was given.
    if (image == null) {
        Icon(imageVector = fallback, contentDescription = null, tint = tint, modifier = Modifier.size(22.dp))
    } else {
        // The tint filter recolours the resource image the same way Icon tints the vector, so the
        // grey disabled state applies to both. Both are 22dp, so the tile size doesn't change
        // either way.
        Image(
            painter = painterResource(image),
            contentDescription = null,
            colorFilter = ColorFilter.tint(tint),
            modifier = Modifier.size(22.dp),
        )
    }
}
