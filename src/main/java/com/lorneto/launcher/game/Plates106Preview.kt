/*
 * Draws a licence-plate preview: a background plate image picked by the integer `country` of a
 * `PlatesState`, with the plate number and, for two of the cases, the region laid over it. The
 * outer box fixes a width-capped aspect ratio, so the fractional sizes and paddings of the
 * overlays line up with the image. Each text goes through `FittedPlateText`, which measures it at
 * a base font size and only ever scales it down to fit its slot.
 */
package com.lorneto.launcher.game

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorneto.launcher.R
import com.lorneto.launcher.core.game.PlatesState
import kotlin.math.min

@Composable
internal fun Plates106Preview(s: PlatesState, font: FontFamily, modifier: Modifier = Modifier) {
    Box(modifier, contentAlignment = Alignment.Center) {
        // Height follows width through the ratio: at the 500dp cap the box is about 143.3dp tall.
        BoxWithConstraints(Modifier.widthIn(max = 500.dp).fillMaxWidth().aspectRatio(3.488372f)) {
            // Any value other than 0, 1 or 2, negatives included, falls back to the last drawable.
            val resId = when (s.country) {
                0 -> R.drawable.donor_img_plate_ru
                1 -> R.drawable.donor_img_plate_ua
                2 -> R.drawable.donor_img_plate_by
                else -> R.drawable.donor_img_plate_kz
            }
            Image(painterResource(resId), null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)

            // Only countries 0 and 3 draw the region; every other value shows the number alone.
            when (s.country) {
                0 -> {
                    FittedPlateText(s.plate, font, 48f, Modifier.fillMaxWidth(.74f).fillMaxHeight(.92f).align(Alignment.CenterStart).padding(start = 6.dp).testTag("plates-number-text"))
                    FittedPlateText(s.region, font, 28.5f, Modifier.fillMaxWidth(.20f).fillMaxHeight(.57f).align(Alignment.TopEnd).padding(top = 3.dp, end = 6.dp).testTag("plates-region-text"))
                }
                3 -> {
                    // The padding is computed from the outer box's `maxWidth` and applied before
                    // `fillMaxWidth`, so the 70% is taken from the width left after the shift.
                    FittedPlateText(s.plate, font, 38.25f, Modifier.padding(start = maxWidth * .19f).fillMaxWidth(.70f).fillMaxHeight(.92f).align(Alignment.CenterStart).testTag("plates-number-text"))
                    FittedPlateText(s.region, font, 30f, Modifier.fillMaxWidth(.20f).fillMaxHeight(.90f).align(Alignment.CenterEnd).padding(end = 6.dp).testTag("plates-region-text"))
                }
                else -> {
                    // Country 1 uses 31.5sp; country 2 and any out-of-range value use 33.75sp.
                    val size = if (s.country == 1) 31.5f else 33.75f
                    FittedPlateText(s.plate, font, size, Modifier.fillMaxSize().padding(start = maxWidth * .10f, end = 8.dp).testTag("plates-number-text"))
                }
            }
        }
    }
}

@Composable
private fun FittedPlateText(value: String, font: FontFamily, sourceSize: Float, modifier: Modifier) {
    // Blank or whitespace-only input is shown as a dash, so the slot never looks empty.
    val text = value.ifBlank { "—" }
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    BoxWithConstraints(modifier, contentAlignment = Alignment.Center) {
        // Shrink the font so the single-line text fits both the available width and height
        val source = measurer.measure(AnnotatedString(text), TextStyle(fontSize = sourceSize.sp, fontFamily = font), softWrap = false, maxLines = 1)
        // Two pixels are kept as a margin, and the floor of 1px stops zero-width slots from giving
        // a zero or negative size.
        val available = (with(density) { maxWidth.toPx() } - 2f).coerceAtLeast(1f)
        // The floor of 1 avoids dividing by zero; e.g. 200px available for text measuring 400px
        // gives 0.5.
        val byWidth = available / source.size.width.coerceAtLeast(1)
        val availableHeight = with(density) { maxHeight.toPx() }.coerceAtLeast(1f)
        val byHeight = availableHeight / source.size.height.coerceAtLeast(1)
        // The scale is the smaller ratio capped at 1, so text only shrinks: a 48sp base with
        // ratios of 0.5 and 0.8 renders at 24sp.
        Text(
            text = text,
            modifier = Modifier.fillMaxWidth(),
            color = Color.Black,
            fontSize = (sourceSize * min(1f, minOf(byWidth, byHeight))).sp,
            fontFamily = font,
            textAlign = TextAlign.Center,
            softWrap = false,
            maxLines = 1,
        )
    }
}
