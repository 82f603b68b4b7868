/*
 * Draws centered bold text that shrinks to fit its box. Each trial size is measured against the
 * box's limits before the Text is composed. Measuring and drawing both use the same scaled style,
 * so the chosen size matches what is drawn.
 */
package com.lorneto.launcher.game

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

@Composable
internal fun GuiCompactLabel(text: String, preferred: TextUnit, modifier: Modifier = Modifier, color: Color = Color.White, maxLines: Int = 1) {
    val measurer = rememberTextMeasurer()
    val base = LocalTextStyle.current
    BoxWithConstraints(modifier) {
        // Only the maximum width and height limit the trial measurements, since the parent's
        // minimums are dropped.
        val bounds = constraints.copy(minWidth = 0, minHeight = 0)
        // The unit's numeric value is reused as sp, so a 10 value that fits only at 8.5 takes six
        // steps.
        var size = preferred.value
        // Shrink the font in quarter steps until the text fits, but not below 6sp.
        while (size > 6f && measurer.measure(text, base.scaled(size), maxLines = maxLines, constraints = bounds).hasVisualOverflow) size -= .25f
        // If the text still overflows at 6sp, the ellipsis cuts it off.
        Text(
            text,
            Modifier.align(Alignment.Center).fillMaxWidth(),
            color = color,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = maxLines,
            style = base.scaled(size)
        )
    }
}

/**
 * Line height follows size at 1.3 times, so 10sp gets 13sp, and font padding stays on for
 * measuring and drawing alike.
 */
private fun TextStyle.scaled(size: Float): TextStyle = copy(
    fontSize = size.sp,
    fontWeight = FontWeight.Bold,
    lineHeight = (size * 1.3f).sp,
    letterSpacing = 0.sp,
    platformStyle = PlatformTextStyle(includeFontPadding = true)
)
