package com.lorneto.launcher.game

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.sp

// Lays out a label and a value side by side and shrinks their font size until they fit.
@Composable
private fun Donate106StatsRow(label: String, value: String) {
    // Throws if no Donate106 metrics are provided above this composable.
    val metrics = checkNotNull(LocalDonate106.current)
    val measurer = rememberTextMeasurer()
    val baseStyle = LocalTextStyle.current
    BoxWithConstraints(Modifier.fillMaxWidth().height(metrics.dp(12f))) {
        var fontSize = metrics.sp(7f).value
        // Stops at the 5 floor even if the pair still overflows. The row then renders at that last
        // size and maxLines keeps each text on one line. From 7, the shrink takes at most eight
        // 0.25 steps.
        while (fontSize > 5f) {
            val style = baseStyle.copy(
                fontSize = fontSize.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.sp,
            )
            val labelWidth = measurer.measure(label, style).size.width
            val valueWidth = measurer.measure(value, style).size.width
            // Both widths and maxWidth are in pixels. The extra 2 px keeps a gap between label and
            // value.
            if (labelWidth + valueWidth + 2 <= constraints.maxWidth) break
            fontSize -= 0.25f
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Donate106Label(
                label,
                fontSize = fontSize.sp,
                maxLines = 1,
            )
            Donate106Label(
                value,
                fontSize = fontSize.sp,
                maxLines = 1,
            )
        }
    }
}
