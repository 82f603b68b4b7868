/*
 * Draws a set of named backgrounds, text labels and a button in Compose. Donate106VisualScope
 * works out a scale from the smallest screen side and publishes it through LocalDonate106.
 * Donate106Action reads that value for its sizes, so it must be composed inside that scope.
 * Donate106Surface turns a background name into canvas drawing. Some names have their own fixed
 * branch, and the rest are drawn by reading corner, radius and color hints out of the name itself.
 * Donate106Action stacks such a surface, an optional basket icon and a fitted uppercase label
 * inside one clickable box.
 */
package com.lorneto.launcher.game

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.floor

/**
 * Defaults to null, so the value exists only under Donate106VisualScope. Being a static local, a
 * new value recomposes the whole subtree below the provider rather than only its readers.
 */
internal val LocalDonate106: ProvidableCompositionLocal<Donate106Metrics?> = staticCompositionLocalOf { null }

/**
 * Every name listed here has a drawing in Donate106Surface, either in its own when branch or
 * through the corner-suffix path after it.
 */
val donate106SurfaceNames = setOf(
    "bg_donate_tile_blue",
    "bg_solid_gray_crt7", "bg_solid_gray_crb7",
    "bg_rectangle_gray_crbl5", "bg_rectangle_blue_crbr5",
    "bg_rectangle_gray_cr8", "bg_rectangle_yellow_hgr_cr8",
    "bg_rectangle_yellow_crt15", "bg_rectangle_blue_crb15",
    "bg_rectangle_gray_cr5_t1_white_gradient", "bg_rectangle_dark_gray_cr12",
    "square_red_header", "bg_button_red_cr5_t1_white",
    "bg_button_blue_cr5_t1_white", "bg_button_gray_cr5_t1_white")

/**
 * Passes straight through to GuiCompactLabel, defaulting to white text on a single line.
 */
@Composable
fun Donate106FittedLabel(
    text: String,
    preferred: TextUnit,
    modifier: Modifier = Modifier,
    color: Color = Donate106Colors.White,
    maxLines: Int = 1
) = GuiCompactLabel(text, preferred, modifier, color, maxLines)

@Composable
fun Donate106VisualScope(content: @Composable () -> Unit) {
    val config = LocalConfiguration.current
    // smallestScreenWidthDp can be 0 when undefined, so the smaller of the current width and
    // height is used instead.
    val smallest = config.smallestScreenWidthDp.takeIf { it > 0 }
        ?: minOf(config.screenWidthDp, config.screenHeightDp)
    // Scale grows by 0.1 for every 30dp of the smallest screen side from 330dp on
    val scale = if (smallest < 330) 1f else floor(smallest / 30f) * 0.1f
    CompositionLocalProvider(LocalDonate106 provides Donate106Metrics(scale, smallest), content)
}

@Composable
fun Donate106Label(
    text: String,
    modifier: Modifier = Modifier,
    size: TextUnit = 10.sp,
    color: Color = Donate106Colors.White,
    bold: Boolean = true,
    align: TextAlign = TextAlign.Start,
    maxLines: Int = Int.MAX_VALUE
) {
    // Line height follows the font size at 1.3 times, so 10sp text gets 13sp lines. Font padding
    // is kept on, and overflow past maxLines ends in an ellipsis.
    Text(
        text = text,
        modifier = modifier,
        color = color,
        fontSize = size,
        fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
        letterSpacing = 0.sp,
        textAlign = align,
        lineHeight = (size.value * 1.3f).sp,
        overflow = TextOverflow.Ellipsis,
        maxLines = maxLines,
        style = LocalTextStyle.current.copy(platformStyle = PlatformTextStyle(includeFontPadding = true)))
}

@Composable
fun Donate106Surface(name: String, modifier: Modifier) =
    Canvas(modifier) {
        // Fills the whole canvas with corners of the given radius, where the radius is given in dp
        // and converted to pixels.
        fun rounded(color: Color, radiusDp: Float) =
            drawRoundRect(color, cornerRadius = CornerRadius(radiusDp.dp.toPx()))
        // A 1dp strip across the top edge that fades from transparent to white and back to
        // transparent.
        fun topGradient() = drawRect(Brush.horizontalGradient(listOf(Color.Transparent, Color.White, Color.Transparent)), size = Size(size.width, 1.dp.toPx()))

        // Names handled in a branch return early. Any other name falls through to the corner-path
        // drawing below.
        when (name) {
            "bg_donate_tile_blue" -> {
                rounded(Donate106Colors.Lip, 15f)
                // The blue body starts 6dp down, clamped to the height, so the lip color shows as
                // a top band. Example: with a 4dp height the offset becomes 4dp and the blue
                // height becomes 0.
                drawRoundRect(Donate106Colors.Blue, Offset(0f, minOf(6.dp.toPx(), size.height)),
                    size.copy(height = (size.height - minOf(6.dp.toPx(), size.height)).coerceAtLeast(0f)),
                    cornerRadius = CornerRadius(15.dp.toPx()))
                return@Canvas
            }
            "bg_rectangle_gray_cr8" -> { rounded(Donate106Colors.Inactive, 8f); return@Canvas }
            "bg_rectangle_yellow_hgr_cr8" -> { drawRoundRect(Brush.verticalGradient(0f to Color.White, 0.2f to Donate106Colors.Yellow, 1f to Donate106Colors.Yellow), cornerRadius = CornerRadius(8.dp.toPx())); return@Canvas }
            "square_red_header" -> { val r = 5.dp.toPx(); drawRect(DonateRed, Offset(0f, r), size = size.copy(height = (size.height - r).coerceAtLeast(0f))); drawRoundRect(DonateRed, cornerRadius = CornerRadius(r)); topGradient(); return@Canvas }
            "bg_rectangle_dark_gray_cr12" -> { rounded(Donate106Colors.Dialog, 12f); return@Canvas }
            "bg_button_red_cr5_t1_white", "bg_button_blue_cr5_t1_white", "bg_button_gray_cr5_t1_white" -> {
                // Gray is checked before red. Each name reaching this branch holds only one color
                // word.
                rounded(when { name.contains("_gray_") -> Color(0xFF5B5B68); name.contains("_red_") -> DonateRed; else -> Donate106Colors.Blue }, 5f)
                topGradient()
                return@Canvas
            }
            "bg_rectangle_gray_cr5_t1_white_gradient" -> { rounded(Donate106Colors.Gray, 5f); topGradient(); return@Canvas }
        }
        // The names handled by this path are the crt/crb/crbl/crbr variants, plus any name not
        // matched above.
        val topOnly = name in setOf("bg_solid_gray_crt7", "bg_rectangle_yellow_crt15")
        val bottomOnly = name in setOf("bg_solid_gray_crb7", "bg_rectangle_blue_crb15")
        // "15" is tested before "7". Example: crt15 gives 15dp, crt7 gives 7dp, and crbl5 or crbr5
        // gives the 5dp default.
        val radius = when { name.contains("15") -> 15; name.contains("7") -> 7; else -> 5 }.dp.toPx()
        // Example: bg_rectangle_gray_crbl5 matches neither yellow nor blue, so it is filled with
        // Gray.
        val color = when { name.contains("yellow") -> Donate106Colors.Yellow; name.contains("blue") -> Donate106Colors.Blue; else -> Donate106Colors.Gray }
        val path = Path()
        val left = name.contains("crbl")
        val right = name.contains("crbr")
        // Only the corners named by the suffix (crt, crb, crbl, crbr) are rounded
        val topLeft = if (topOnly || (!bottomOnly && !left && !right)) radius else 0f
        val topRight = if (topOnly) radius else 0f
        val bottomLeft = if (bottomOnly || left) radius else 0f
        val bottomRight = if (bottomOnly || right) radius else 0f
        path.addRoundRect(RoundRect(Rect(Offset.Zero, size), topLeft = CornerRadius(topLeft), topRight = CornerRadius(topRight), bottomRight = CornerRadius(bottomRight), bottomLeft = CornerRadius(bottomLeft)))
        drawPath(path, color)
    }

@Composable
fun Donate106Action(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier,
    enabled: Boolean,
    blue: Boolean,
    tag: String,
    basket: Boolean,
    visualHeight: Float = 26f,
    labelSize: Float = 9f,
    neutral: Boolean = false
) {
    // Throws IllegalStateException when no Donate106VisualScope is above this call.
    val metrics = checkNotNull(LocalDonate106.current)
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // Neutral buttons stay fully opaque even when disabled or pressed. Otherwise, disabled buttons
    // drop to 0.5 and pressed ones to 0.85, fading over 100ms.
    val alpha by animateFloatAsState(
        when { neutral -> 1f; !enabled -> 0.5f; pressed -> 0.85f; else -> 1f },
        tween(100), label = "donate106-action")
    // The box is at least 48dp tall for touch, and the visible bar sits at its bottom. The
    // indication is null, so the alpha change is the only press feedback. A blank tag adds no test
    // tag.
    Box(
        modifier.heightIn(min = 48.dp).then(if (tag.isBlank()) Modifier else Modifier.testTag(tag))
            .clickable(interaction, null, enabled, onClick = onClick, role = Role.Button),
        contentAlignment = Alignment.BottomCenter
    ) {
        // The bar height comes from the unscaled visualHeight passed through metrics.dp, 26 by
        // default.
        val actionHeight = metrics.dp(visualHeight)
        Box(Modifier.fillMaxWidth().height(actionHeight).alpha(alpha), contentAlignment = Alignment.TopStart) {
            // neutral takes priority over blue when choosing the background.
            Donate106Surface(
                if (neutral) "bg_button_gray_cr5_t1_white"
                else if (blue) "bg_button_blue_cr5_t1_white" else "bg_button_red_cr5_t1_white",
                Modifier.matchParentSize())
            Row(Modifier.fillMaxWidth().padding(horizontal = 5.dp, vertical = 3.dp),
                horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                if (basket) {
                    DonateDrawable(DonateArtworkResources.find("ic_basket_small"), Modifier.size(metrics.dp(10f)), true)
                    Spacer(Modifier.width(3.dp))
                }
            // The label height is the bar height minus the 6dp of vertical row padding, kept at
            // 1dp or more. weight(1f, false) lets it shrink next to the icon without having to
            // fill the row. A label containing a space may wrap to two lines.
            Donate106FittedLabel(
                label.uppercase(), metrics.sp(labelSize),
                Modifier.weight(1f, false).height((metrics.dp(visualHeight) - 6.dp).coerceAtLeast(1.dp)),
                maxLines = if (label.contains(' ')) 2 else 1)
            }
        }
    }
}
