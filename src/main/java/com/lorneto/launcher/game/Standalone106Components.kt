/*
 * Three Compose building blocks for a dark launcher UI: a framed container, a pressable coloured
 * action button and a side navigation tab row. Each shows its selected and enabled state visually:
 * a heavier border, a red marker bar or gradient, or dimming to 45% alpha when disabled. The
 * button and the side tab report selection to accessibility services when they act as tabs. Icons
 * are passed as strings to Visual03Image.
 */
package com.lorneto.launcher.game

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * When selected, the border goes from 1dp at 55% accent alpha to 2dp at full alpha. Content is
 * placed top-start, and its BoxScope receiver lets callers use align or matchParentSize.
 */
@Composable
fun Gui106ItemFrame(
    modifier: Modifier = Modifier,
    accent: Color = Standalone106Colors.GrayBlue,
    selected: Boolean = false,
    content: @Composable BoxScope.() -> Unit,
) {
    // The background is a vertical gradient from a near-black tone into Standalone106Colors.Panel,
    // clipped to the same 4dp corner shape as the border.
    Box(
        modifier = modifier
            .background(
                Brush.verticalGradient(listOf(Color(0xFF101116), Standalone106Colors.Panel)),
                RoundedCornerShape(4.dp),
            )
            .border(
                width = if (selected) 2.dp else 1.dp,
                color = accent.copy(alpha = if (selected) 1f else 0.55f),
                shape = RoundedCornerShape(4.dp),
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        content()
    }
}

@Composable
fun Gui106Action(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    color: Color = Standalone106Colors.Red,
    selected: Boolean = false,
    role: Role = Role.Button,
    icon: String? = null,
    whiteStrip: Boolean = false,
) {
    // The source is remembered so the same instance survives recomposition. It is passed to
    // clickable so that press events drive the scale animation.
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    // A press shrinks the button to 96% over 100 ms, and releasing it animates back to 1 with the
    // same tween.
    val scale by animateFloatAsState(if (pressed) 0.96f else 1f, tween(100), label = "standalone106-button")
    Box(
        modifier = modifier
            .heightIn(min = 48.dp)
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
            }
            .alpha(if (enabled) 1f else 0.45f)
            .background(color, RoundedCornerShape(3.dp))
            .then(
                if (role == Role.Tab) Modifier.semantics { this.selected = selected }
                else Modifier,
            )
            .clickable(
                interactionSource = source,
                indication = null,
                enabled = enabled,
                role = role,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The white strip is a 3dp bar on the left edge. It uses matchParentSize, so it follows
        // the button's height without making the button larger.
        if (whiteStrip) {
            Box(Modifier.matchParentSize(), contentAlignment = Alignment.TopStart) {
                Box(Modifier.width(3.dp).fillMaxHeight().background(Color.White))
            }
        }
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 7.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null icon renders neither the image nor its 6dp spacer, which keeps the label
            // centred.
            icon?.let {
                Visual03Image(it, null, Modifier.size(18.dp))
                Spacer(Modifier.width(6.dp))
            }
            Text(label, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

@Composable
fun Gui106SideTab(
    label: String,
    icon: String,
    selected: Boolean,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .background(
                if (selected) {
                    Brush.horizontalGradient(listOf(Standalone106Colors.BlackBlue, Color.Transparent))
                } else {
                    // The unselected case uses a fully transparent gradient so that both branches
                    // produce a Brush.
                    Brush.horizontalGradient(listOf(Color.Transparent, Color.Transparent))
                },
            )
            .semantics { this.selected = selected }
            .clickable(enabled = enabled, role = Role.Tab, onClick = onClick)
            .alpha(if (enabled) 1f else 0.45f)
            .padding(end = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 2dp by 32dp marker turns red only when selected. It stays transparent otherwise,
        // keeping its width reserved so the icon does not shift when selection changes.
        Box(
            Modifier
                .width(2.dp)
                .height(32.dp)
                .background(if (selected) Standalone106Colors.Red else Color.Transparent),
        )
        Spacer(Modifier.width(6.dp))
        Visual03Image(icon, null, Modifier.size(20.dp))
        Spacer(Modifier.width(6.dp))
        // Weight 1 gives the label all remaining width after the marker, icon and spacers.
        Text(
            label,
            color = Color.White.copy(alpha = if (selected) 1f else 0.7f),
            fontSize = 11.sp,
            modifier = Modifier.weight(1f),
        )
    }
}
