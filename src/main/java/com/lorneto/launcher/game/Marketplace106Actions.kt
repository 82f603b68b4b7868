/*
 * Draws two tappable marketplace controls, a labelled action bar and a favourite heart toggle, in
 * Jetpack Compose. Both read the current screen width, turn it into a single scale factor with
 * marketplace106WidthScale, and multiply every drawn size by it. Each wraps a smaller painted
 * surface inside a larger clickable box, and shows press and disabled states only by changing that
 * surface's alpha, because the click ripple is turned off.
 */
package com.lorneto.launcher.game

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Default fill for Marketplace106Action when no color is passed.
 */
val Marketplace106Green = Color(0xFF28B22D)

/**
 * Picks the first threshold the width meets, checking from widest down, so the result never falls
 * as width grows; for example, 1300 gives 1.5 and anything under 720 gives 0.75.
 */
fun marketplace106WidthScale(widthDp: Int): Float = when {
    widthDp >= 2000 -> 2.25f
    widthDp >= 1800 -> 2.0f
    widthDp >= 1400 -> 1.75f
    widthDp >= 1200 -> 1.5f
    widthDp >= 1000 -> 1.25f
    widthDp >= 800 -> 1.0f
    widthDp >= 760 -> 0.95f
    widthDp >= 720 -> 0.9f
    else -> 0.75f
}

@Composable
fun Marketplace106Action(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    color: Color = Marketplace106Green,
    tag: String = "",
    labelSize: Float = 11f,
) {
    // At 1300dp the scale is 1.5, so the bar is 45dp tall, the white edge strip is 6dp wide and an
    // 11sp label becomes 16.5sp.
    val scale = marketplace106WidthScale(LocalConfiguration.current.screenWidthDp)
    // The action keeps its own interaction source so it can read the pressed state that the
    // clickable reports.
    val interactions = remember { MutableInteractionSource() }
    val pressed by interactions.collectIsPressedAsState()
    // The outer box keeps the touch target at least 48dp tall even when the painted bar is
    // shorter; from scale 1.75 up the bar is 52.5dp or more, so the box grows to fit it.
    Box(
        modifier = modifier
            .heightIn(min = 48.dp)
            .then(if (tag.isEmpty()) Modifier else Modifier.testTag(tag))
            .clickable(
                interactionSource = interactions,
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Disabled wins over pressed: a disabled bar stays at 0.45 alpha whether or not it is
        // touched.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height((30 * scale).dp)
                .testTag("$tag-paint")
                .alpha(
                    if (!enabled) 0.45f
                    else if (pressed) 0.8f
                    else 1f,
                )
                .background(color, RoundedCornerShape(scale.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // The white strip is aligned to the start edge and rounded only on that side, so it
            // follows the bar's start corners.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .width((4 * scale).dp)
                    .fillMaxHeight()
                    .background(
                        Color.White,
                        RoundedCornerShape(
                            topStart = scale.dp,
                            bottomStart = scale.dp,
                        ),
                    ),
            )
            // The label is padded away from both edges and kept to one line at a size that grows
            // with the scale.
            GuiCompactLabel(
                text = label,
                preferred = (labelSize * scale).sp,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = (8 * scale).dp),
                color = Color.White,
                maxLines = 1,
            )
        }
    }
}

/**
 * Tapping only calls onClick; the liked state comes from the caller, so the heart changes only
 * once the caller passes a new value.
 */
@Composable
fun Marketplace106Favorite(
    liked: Boolean,
    enabled: Boolean,
    tag: String,
    onClick: () -> Unit,
) {
    val scale = marketplace106WidthScale(LocalConfiguration.current.screenWidthDp)
    val interactions = remember { MutableInteractionSource() }
    val pressed by interactions.collectIsPressedAsState()
    Box(
        // 48dp touch target around the smaller drawn surface.
        modifier = Modifier
            .size(48.dp)
            .testTag(tag)
            .semantics(mergeDescendants = false) {
                // The description and the liked state sit on the outer box, which is why the icon
                // below has no description of its own.
                contentDescription = "Избранное"
                selected = liked
            }
            .clickable(
                interactionSource = interactions,
                indication = null,
                enabled = enabled,
                role = Role.Checkbox,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The white square is 25dp at scale 1, or 18.75dp at the smallest scale of 0.75.
        Box(
            modifier = Modifier
                .size((25 * scale).dp)
                .alpha(
                    if (!enabled) 0.45f
                    else if (pressed) 0.8f
                    else 1f,
                )
                .testTag("$tag-paint")
                .background(Color.White, RoundedCornerShape(scale.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // The heart is tinted red when liked and black otherwise.
            Icon(
                painterResource(Visual03Resources.drawables.getValue("ic_heart")),
                contentDescription = null,
                modifier = Modifier.size((15 * scale).dp),
                tint = if (liked) Standalone106Colors.Red else Color.Black,
            )
        }
    }
}
