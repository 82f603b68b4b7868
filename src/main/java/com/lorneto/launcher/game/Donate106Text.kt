/*
 * Builds coloured, uppercase text for the donate screens. donate106StyledText turns inline hex
 * colour markers into coloured spans of an AnnotatedString. Donate106Question renders a two-line
 * purchase question whose font sizes come from the LocalDonate106 metrics.
 */
package com.lorneto.launcher.game

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle

import com.lorneto.launcher.core.game.ClientBranding
import com.lorneto.launcher.core.game.DonateItem

import java.util.Locale

// Splits the text on {RRGGBB} / {AARRGGBB} markers; each marker sets the color of the text after it.
fun donate106StyledText(value: String): AnnotatedString {
    // Uppercasing happens before matching, so lowercase markers such as {ff8800} also match the
    // pattern, which accepts only A-F. The displayed text is uppercased as well.
    val source = ClientBranding.text(value).uppercase(Locale.ROOT)
    val marker = Regex("\\{([0-9A-F]{6}|[0-9A-F]{8})\\}")
    return buildAnnotatedString {
        var cursor = 0
        // Text before the first marker stays white, and so does all the text when there are no
        // markers.
        var color = Color.White
        marker.findAll(source).forEach { match ->
            withStyle(SpanStyle(color = color)) {
                append(source.substring(cursor, match.range.first))
            }
            val raw = match.groupValues[1]
            var parsed = raw.toLong(16)
            if (raw.length == 6) {
                // Six-digit markers are made fully opaque, so {FF0000} becomes 0xFFFF0000, opaque
                // red. Eight-digit markers keep their own leading alpha byte.
                parsed = parsed or 0xff000000L
            }
            color = Color(parsed)
            // This moves the cursor past the closing brace, so the marker text itself never
            // reaches the output.
            cursor = match.range.last + 1
        }
        withStyle(SpanStyle(color = color)) {
            append(source.substring(cursor))
        }
    }
}

@Composable
fun Donate106Question(
    item: DonateItem,
    price: Int,
) {
    // This throws IllegalStateException when LocalDonate106 provides no value.
    val metrics = checkNotNull(LocalDonate106.current)
    // Blank parts are dropped before joining, so a blank subtitle leaves no trailing space inside
    // the quotes.
    val subject = donateText(listOf(item.title, item.subtitle)
        .filter(String::isNotBlank)
        .joinToString(" "))
    Text(
        text = buildAnnotatedString {
            append("ВЫ ДЕЙСТВИТЕЛЬНО ЖЕЛАЕТЕ\n")
            withStyle(SpanStyle(color = Color(0xFFF4B939))) {
                append("ПРИОБРЕСТИ «${subject.uppercase(Locale.ROOT)}» ЗА ${donateNumber(price)} Y-Coin?")
            }
        },
        modifier = Modifier.fillMaxWidth(),
        color = Color.White,
        fontSize = metrics.sp(10.0f),
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
        lineHeight = metrics.sp(13.0f),
    )
}
