/*
 * Provides shared pieces of the family panels: three colours, a red title bar and a dark rating
 * body. Family106Title paints a background with rounded top corners, then either stretched art or
 * a faded rule along the top edge, then the centred title. The caller's content comes last, so it
 * draws above the title and can align itself within the box. Family106RatingBody rounds only its
 * bottom corners, so it can sit directly under a title bar.
 */
package com.lorneto.launcher.game

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.ranges.coerceAtLeast

private val emptySurfaceLambda: @Composable BoxScope.() -> Unit = {}

// ── Shared FAMILY106 panel primitives ──

val Family106Notice = Color(0x25FDFDFD)
/**
 * Translucent dark fill behind the notices list.
 */
val Family106Body = Color(0x80252525)
/**
 * Colour of the 1dp column dividers in rating rows.
 */
val Family106Rule = Color(0xFF6C7AA4)

@Composable
fun Family106Title(
    title: String,
    modifier: Modifier = Modifier,
    art: Int? = null,
    cornerStart: Dp = 15.dp,
    cornerEnd: Dp = 15.dp,
    content: @Composable BoxScope.() -> Unit = {},
) {
    // The bar is at least 40dp high. cornerStart and cornerEnd round only the top corners, 15dp
    // each by default.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 40.dp)
            .background(DonateRed, RoundedCornerShape(topStart = cornerStart, topEnd = cornerEnd)),
    ) {
        if (art != null) {
            // FillBounds stretches the art to the box's exact size, so its aspect ratio follows
            // the title bar's size.
            Image(
                painter = painterResource(art),
                contentDescription = null,
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.FillBounds,
            )
        } else {
            // Without art, a faded white rule is drawn along the top edge.
            Canvas(Modifier.matchParentSize()) {
                val rule = Brush.horizontalGradient(
                    listOf(Color.Transparent, Color.White, Color.Transparent),
                )
                // The rule runs from 15dp in to 15dp before the right edge at y 0.5px, so the 1px
                // stroke lies on the top edge. coerceAtLeast keeps the end from going negative on
                // a box narrower than 15dp, and the gradient fades the line out at both ends.
                drawLine(
                    brush = rule,
                    start = Offset(15.dp.toPx(), 0.5f),
                    end = Offset((size.width - 15.dp.toPx()).coerceAtLeast(0f), 0.5f),
                    strokeWidth = 1f,
                )
            }
        }
        Text(
            title,
            modifier = Modifier
                .align(Alignment.Center)
                .padding(horizontal = 10.dp, vertical = 6.dp),
            color = Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        // Content is emitted after the title text, so it draws on top of it.
        content()
    }
}

@Composable
fun Family106RatingBody(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Dark grey at the top fading to near black at the bottom.
    val bodyBackground = Brush.verticalGradient(listOf(Color(0xFF393939), Color(0xFF090A09)))
    Column(
        modifier
            .background(bodyBackground, RoundedCornerShape(bottomStart = 10.dp, bottomEnd = 10.dp)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}
