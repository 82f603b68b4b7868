/*
 * Renders a color picker made of three parts: a hue and saturation wheel, a brightness slider laid
 * over a gradient, and a checkerboard preview of `color`. The composable holds no picker state of
 * its own. It draws from the `hue`, `saturation`, `brightness` and `color` it receives and reports
 * user input through the two callbacks, so the caller must pass changed values back before the
 * marker, labels and preview move. Taps and drags on the wheel both go through `select`. When
 * `enabled` is false, input is ignored, semantics mark the wheel disabled and it is dimmed.
 */
package com.lorneto.launcher.game

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

@Composable
fun Tuning106ColorControls(
    hue: Float, saturation: Float, brightness: Float, color: Color,
    enabled: Boolean, onHueSaturation: (Float, Float) -> Unit, onBrightness: (Float) -> Unit,
) {
    // The `pointerInput` blocks restart only when `enabled` changes, so they read the latest
    // callback through this state instead of the one captured when they started.
    val currentSelection = rememberUpdatedState(onHueSaturation)
    // Maps a touch position on the wheel to a hue angle (counter-clockwise, degrees) and a saturation (distance from center).
    fun select(size: IntSize, position: Offset) {
        val center = Offset(size.width / 2f, size.height / 2f); val delta = position - center
        // A zero-sized wheel would divide by zero below, so selection is skipped.
        val radius = minOf(size.width, size.height) / 2f; if (radius <= 0f) return
        // Screen y grows downward, so subtracting the `atan2` angle from 360 makes hue grow
        // counter-clockwise, and the double modulo folds the result into [0, 360). Example: a
        // point straight above center gives `atan2` = -90°, and 360 + 90 = 450 folds to 90.
        val h = ((360f - Math.toDegrees(atan2(delta.y.toDouble(), delta.x.toDouble())).toFloat()) % 360f + 360f) % 360f
        // Touches in the corners outside the circle clamp to saturation 1.
        currentSelection.value(h, (delta.getDistance() / radius).coerceIn(0f, 1f))
    }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Canvas(Modifier.size(140.dp, 130.dp).testTag("tuning106-hsv").semantics {
            contentDescription = "Цветовой круг"; stateDescription = "Тон ${hue.roundToInt()}°, насыщенность ${(saturation * 100).roundToInt()}%"; if (!enabled) disabled()
        }.pointerInput(enabled) {
            detectTapGestures { if (enabled) select(size, it) }
        }.pointerInput(enabled) {
            detectDragGestures(onDragStart = { if (enabled) select(size, it) }, onDrag = { change, _ ->
                if (enabled) { change.consume(); select(size, change.position) }
            })
        }) {
            val center = Offset(size.width / 2f, size.height / 2f); val radius = minOf(size.width, size.height) / 2f
            // The sweep runs clockwise on screen from the positive x axis, so a counter-clockwise
            // hue of 300 (magenta) sits one sixth of the way round, matching `select`.
            drawCircle(Brush.sweepGradient(0f to Color.Red, 0.166f to Color.Magenta, 0.333f to Color.Blue, 0.499f to Color.Cyan, 0.666f to Color.Green, 0.833f to Color.Yellow, 0.999f to Color.Red, center = center), radius = radius)
            // White fading outward makes the center saturation 0.
            drawCircle(Brush.radialGradient(listOf(Color.White, Color.White.copy(alpha = 0f)), center = center, radius = radius), radius = radius)
            // Negating hue inverts `select`. Example: hue 90 with saturation 1 puts the marker at
            // offset (0, -radius), the top edge.
            val angle = Math.toRadians(-hue.toDouble()); val marker = center + Offset((cos(angle) * radius * saturation).toFloat(), (sin(angle) * radius * saturation).toFloat())
            drawCircle(Color.Black, 5.dp.toPx(), marker, style = Stroke(3.dp.toPx())); drawCircle(Color.White, 5.dp.toPx(), marker, style = Stroke(1.dp.toPx()))
            if (!enabled) drawCircle(Color(0x66000000), radius = radius)
        }
        Text("Яркость ${(brightness * 100).roundToInt()}%", Modifier.fillMaxWidth(), color = Color.White, fontSize = 11.sp)
        Box(Modifier.fillMaxWidth().height(48.dp), contentAlignment = Alignment.Center) {
            // The track shows black up to the current hue and saturation at full value, previewing
            // the brightness scale.
            Canvas(Modifier.fillMaxWidth().height(15.dp)) { drawRect(Brush.horizontalGradient(listOf(Color.Black, Color.hsv(hue, saturation, 1f)))) }
            // Transparent tracks let the gradient canvas show through.
            Slider(brightness, onBrightness, enabled = enabled, modifier = Modifier.fillMaxWidth().testTag("tuning106-brightness"), colors = SliderDefaults.colors(activeTrackColor = Color.Transparent, inactiveTrackColor = Color.Transparent, disabledActiveTrackColor = Color.Transparent, disabledInactiveTrackColor = Color.Transparent))
        }
        Canvas(Modifier.fillMaxWidth().height(24.dp).testTag("tuning106-alpha-preview").semantics { contentDescription = "Предпросмотр прозрачности цвета" }) {
            // Checkerboard background so the color's transparency is visible.
            val checker = 8.dp.toPx(); for (row in 0..kotlin.math.ceil(size.height / checker).toInt()) for (column in 0..kotlin.math.ceil(size.width / checker).toInt()) {
                // The loops run one cell past each edge, so `min` trims the last cells and
                // `coerceAtLeast` turns any cell lying fully outside into zero size.
                drawRect(Color(if ((row + column) % 2 == 0) 0xFFCCCCCC else 0xFF777777), Offset(column * checker, row * checker), Size(min(checker, (size.width - column * checker).coerceAtLeast(0f)), min(checker, (size.height - row * checker).coerceAtLeast(0f))))
            }
            // Drawn over the checkerboard, so any alpha in `color` lets the squares show.
            drawRect(color)
        }
    }
}
