/*
 * Supplies a Compose theme wrapper and several Canvas-drawn backgrounds for one window style.
 * Gui106WindowTheme, when enabled, nests content inside DonorGuiTheme, provides LocalGui106 as
 * true and overrides some Material colour roles and the small and medium shapes; when disabled it
 * renders content unchanged. Gui106Shape picks a colour and corner radius from a fixed name table.
 * Gui106PrimitiveBackground reads its geometry from Gui106Primitives.values by name.
 * Gui106FamilyTileBackdrop draws a dark rounded tile with clipped radial rays and a gradient
 * border.
 */
package com.lorneto.launcher.game

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Defaults to false, so any composable outside an enabled Gui106WindowTheme reads false.
 */
val LocalGui106 = staticCompositionLocalOf<Boolean> { false }

@Composable
fun Gui106WindowTheme(
    enabled: Boolean = true,
    content: @Composable () -> Unit,
) {
    if (enabled) {
        DonorGuiTheme {
            CompositionLocalProvider(LocalGui106 provides true) {
                // MaterialTheme.colorScheme is read inside DonorGuiTheme's content, so the copy
                // starts from the scheme current at that point and replaces only the roles listed.
                MaterialTheme(
                    colorScheme = MaterialTheme.colorScheme.copy(
                        primary = DonateRed,
                        onPrimary = Color.White,
                        secondary = DonateRed,
                        onSecondary = Color.White,
                        secondaryContainer = DonateBlue,
                        surface = DonateBlack,
                        onSurface = Color.White,
                        surfaceVariant = Color(0xFF353535),
                        onSurfaceVariant = Color(0xFFDDDDDD),
                        outline = Color(0xFF9DA8C7),
                    ),
                    shapes = MaterialTheme.shapes.copy(
                        small = RoundedCornerShape(5.dp),
                        medium = RoundedCornerShape(5.dp),
                    ),
                    content = content,
                )
            }
        }
        // Without this return, the enabled path would fall through and emit content a second time,
        // outside the theme.
        return
    }
    content()
}

@Composable
fun Gui106Shape(name: String, modifier: Modifier = Modifier, pressed: Boolean = false) {
    // Animates between 1 and 0.85 over 100 ms when pressed changes. The value replaces the alpha
    // of the fill, outline and highlight colours; it does not multiply their existing alpha.
    val alpha by animateFloatAsState(
        targetValue = if (pressed) 0.85f else 1f,
        animationSpec = tween(100),
        label = "gui106-pressed",
    )
    Canvas(modifier = modifier) {
        // Three names map to DonateRed and one to DonateBlack. Any other name, including an
        // unknown one, falls back to DonateBlue.
        val base = when (name) {
            "bg_button_red_cr5_t1_white", "bg_button_apply", "square_red_header" -> DonateRed
            "bg_rectangle_gray_crb12" -> DonateBlack
            else -> DonateBlue
        }.copy(alpha = alpha)
        val radius = when (name) {
            "bg_rectangle_gray_crb12" -> 12.dp.toPx()
            "bg_donate_tile_blue" -> 15.dp.toPx()
            else -> 5.dp.toPx()
        }
        // The rect covers the top down to height minus radius, and the round rect covers the
        // bottom 2×radius, so its rounded top corners sit under the rect. For height 40 px and
        // radius 12, the rect spans 0–28 and the round rect spans 16–40. When height is below
        // 2×radius, both values clamp: for height 20, the rect spans 0–8 and the round rect starts
        // at 0 with height 20.
        if (name == "bg_rectangle_gray_crb12") {
            // Square top, rounded bottom corners only
            drawRect(base, size = size.copy(height = max(size.height - radius, 0f)))
            drawRoundRect(
                color = base,
                topLeft = Offset(0f, max(size.height - radius * 2f, 0f)),
                size = size.copy(height = min(radius * 2f, size.height)),
                cornerRadius = CornerRadius(radius),
            )
        } else {
            drawRoundRect(base, cornerRadius = CornerRadius(radius))
            // The blue tile gets a 2 dp outline. Every other name instead gets a 1 dp line at y =
            // 1 dp, inset by radius on both sides; the max keeps its end from passing its start
            // when width is under 2×radius.
            if (name == "bg_donate_tile_blue") {
                drawRoundRect(
                    Color(0xFF9DA8C7).copy(alpha = alpha),
                    cornerRadius = CornerRadius(radius),
                    style = Stroke(width = 2.dp.toPx()),
                )
            } else {
                // Highlight line along the top edge
                drawLine(
                    brush = Brush.horizontalGradient(
                        listOf(Color.Transparent, Color.White.copy(alpha = alpha), Color.Transparent),
                    ),
                    start = Offset(radius, 1.dp.toPx()),
                    end = Offset(max(size.width - radius, radius), 1.dp.toPx()),
                    strokeWidth = 1.dp.toPx(),
                )
            }
        }
    }
}

@Composable
fun Gui106PrimitiveBackground(name: String, modifier: Modifier = Modifier) {
    // getValue throws for a name missing from the map, unlike Gui106Shape, which falls back to a
    // default.
    val spec = Gui106Primitives.values.getValue(name)
    Canvas(modifier = modifier) {
        val defaultRadius = spec.radius.dp.toPx()
        // A top or bottom of zero or less falls back to spec.radius. For example, radius 8, top 0
        // and bottom 4 give 8 dp top corners and 4 dp bottom corners.
        val top = if (spec.top > 0f) spec.top.dp.toPx() else defaultRadius
        val bottom = if (spec.bottom > 0f) spec.bottom.dp.toPx() else defaultRadius
        val path = Path().apply {
            addRoundRect(
                RoundRect(
                    rect = Rect(Offset.Zero, size),
                    topLeft = CornerRadius(top),
                    topRight = CornerRadius(top),
                    bottomRight = CornerRadius(bottom),
                    bottomLeft = CornerRadius(bottom),
                ),
            )
        }
        drawPath(path, color = Color(spec.fill))
        // The stroke is optional. When strokePx is true, width is used as pixels as is; otherwise
        // it is converted from dp.
        spec.stroke?.let { stroke ->
            drawPath(
                path,
                color = Color(stroke),
                style = Stroke(width = if (spec.strokePx) spec.width else spec.width.dp.toPx()),
            )
        }
    }
}

@Composable
fun Gui106FamilyTileBackdrop(modifier: Modifier = Modifier) {
    Canvas(modifier = modifier) {
        val corner = 12.dp.toPx()
        // The ray centre sits at 36% of the height, above the middle of the tile.
        val center = Offset(size.width / 2f, size.height * 0.36f)
        drawRoundRect(Color(0xFF202332), cornerRadius = CornerRadius(corner))
        // For a 200×300 px tile this is min(94, 141) = 94 px, so the rays reach at most 94 px from
        // the centre.
        val radius = min(size.width * 0.47f, size.height * 0.47f)
        // This is the same rounded outline as the fill, so rays stop at the rounded corners.
        val clip = Path().apply { addRoundRect(androidx.compose.ui.geometry.RoundRect(androidx.compose.ui.geometry.Rect(Offset.Zero, size), CornerRadius(corner))) }
        // Sunburst rays from the center, clipped to the rounded tile
        clipPath(clip, ClipOp.Intersect) {
            val rays = 28
            // The 28 rays start 2π/28 ≈ 0.224 rad apart and are each 0.075 rad wide, leaving dark
            // gaps between them. Each ray is a triangle whose gradient fades to transparent at
            // radius.
            repeat(rays) { index ->
                val a0 = (index * 2.0 * PI) / rays
                val a1 = a0 + 0.075
                val path = Path().apply {
                    moveTo(center.x, center.y)
                    lineTo((center.x + radius * cos(a0)).toFloat(), (center.y + radius * sin(a0)).toFloat())
                    lineTo((center.x + radius * cos(a1)).toFloat(), (center.y + radius * sin(a1)).toFloat())
                    close()
                }
                drawPath(
                    path,
                    Brush.radialGradient(
                        colors = listOf(Color(0xFF424655), Color(0x00202332)),
                        center = center,
                        radius = radius,
                    ),
                )
            }
        }
        // This is drawn after the clip block, so the border is not clipped. The default linear
        // gradient runs diagonally across the draw area, leaving two opposite corners faded.
        drawRoundRect(
            Brush.linearGradient(listOf(Color.Transparent, Color(0xFFBFC3CD), Color.Transparent)),
            cornerRadius = CornerRadius(corner),
            style = Stroke(1.dp.toPx()),
        )
    }
}
