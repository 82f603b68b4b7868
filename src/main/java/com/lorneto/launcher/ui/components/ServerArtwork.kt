/*
 * Draws server art by cutting one cell from a shared atlas and scaling it to cover a Canvas,
 * centre-cropping any overflow, and shows a logo fitted inside its bounds. The draw lambda is
 * remembered per atlas and index, so it is rebuilt only when one of them changes.
 */
package com.lorneto.launcher.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

internal val ServerSelectionBlue = Color(0xFF3DABFF)

@Composable
fun ServerArtwork(
    index: Int,
    atlas: ImageBitmap,
    modifier: Modifier = Modifier,
) {
    // The atlas is a 4x2 grid; the chosen cell is center-cropped to fill the canvas.
    val drawArtwork: DrawScope.() -> Unit =
        remember(atlas, index) {
            {
                val columns = 4
                val rows = 2
                // Integer division drops leftover pixels, so an atlas width not divisible by 4
                // leaves unused columns at the right edge.
                val cellWidth = atlas.width / columns
                val cellHeight = atlas.height / rows
                // mod keeps the cell in 0..7 for any index; for example, index 9 picks cell 1 and
                // index -1 picks cell 7.
                val cell = index.mod(columns * rows)
                // The larger ratio makes the cell cover the whole canvas; for example, a 200x100
                // cell on a 400x300 canvas gives scale 3.0.
                val scale = maxOf(size.width / cellWidth, size.height / cellHeight)
                // Skips drawing when the scale is zero, as on a zero-sized canvas.
                if (!(scale <= 0f)) {
                    // The canvas size in atlas pixels, clamped to the cell; in the example, 400/3
                    // gives 133 wide and 300/3 gives 100 tall.
                    val sourceWidth =
                        (size.width / scale)
                            .toInt()
                            .coerceIn(1, cellWidth)
                    val sourceHeight =
                        (size.height / scale)
                            .toInt()
                            .coerceIn(1, cellHeight)
                    // Column offset plus half the unused width centres the crop; for cell 1 in the
                    // example, 200 + 67/2 = 233.
                    val sourceLeft =
                        (cell % columns) * cellWidth +
                            (cellWidth - sourceWidth) / 2
                    // Cells 4 to 7 fall in the second row.
                    val sourceTop =
                        (cell / columns) * cellHeight +
                            (cellHeight - sourceHeight) / 2
                    drawImage(
                        image = atlas,
                        srcOffset = IntOffset(sourceLeft, sourceTop),
                        srcSize = IntSize(sourceWidth, sourceHeight),
                        dstSize = IntSize(size.width.toInt(), size.height.toInt()),
                        filterQuality = FilterQuality.Medium,
                    )
                }
            }
        }
    Canvas(
        modifier = modifier,
        onDraw = drawArtwork,
    )
}

@Composable
fun ServerEmblem(
    logo: ImageBitmap,
    modifier: Modifier = Modifier,
) {
    // Fit scales the logo to lie wholly within the modifier's bounds and keeps its aspect ratio.
    Image(
        bitmap = logo,
        contentDescription = "Логотип Yankyzz",
        modifier = modifier,
        contentScale = ContentScale.Fit,
    )
}
