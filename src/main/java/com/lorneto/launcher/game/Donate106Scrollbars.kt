/*
 * Draws a slim vertical scrollbar beside a lazy list or lazy grid, estimating its thumb from the
 * visible items alone. The list and grid composables turn their layout info into the first and
 * last visible row, the pixel edges of those rows and the viewport bounds. They pass these to
 * donate106ScrollGeometry inside derivedStateOf and hand a lambda reading the result to the
 * private drawing composable, which paints a track and a gradient thumb.
 */
package com.lorneto.launcher.game

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.unit.dp

/**
 * Estimates the scroll position and thumb extent from the visible rows,
 * assuming all rows share the average size of the visible ones.
 */
@Suppress("LongParameterList")
internal fun donate106ScrollGeometry(
    totalRows: Int,
    firstRow: Int,
    firstStart: Int,
    lastRow: Int,
    lastEnd: Int,
    viewportStart: Int,
    viewportEnd: Int,
    back: Boolean,
    forward: Boolean,
): Donate106ScrollGeometry {
    // No estimate is possible without rows, a viewport or a positive span, and no thumb is needed
    // when neither scroll direction is possible.
    if (totalRows <= 0 || lastRow < firstRow || viewportEnd <= viewportStart ||
        lastEnd <= firstStart || (!back && !forward)
    ) return Donate106ScrollGeometry()
    val visibleRows = (lastRow - firstRow + 1).toFloat()
    // Example: rows 10..14 visible, firstStart -30, lastEnd 470 gives 500 px over 5 rows, so 100
    // px per row.
    val averageRowSize = (lastEnd - firstStart).toFloat() / visibleRows
    val viewport = (viewportEnd - viewportStart).toFloat()
    // With 100 rows the content is estimated at 10000 px; taking at least the viewport keeps
    // extent at most 1 (viewport 800 gives extent 0.08).
    val contentSize = maxOf(viewport, averageRowSize * totalRows)
    val extent = (viewport / contentSize).coerceIn(0f, 1f)
    // Estimated pixels scrolled past the content start: 10*100 + 0 - (-30) = 1030.
    val offset = firstRow * averageRowSize + viewportStart - firstStart
    // The floor of 1 avoids dividing by zero when the content is no taller than the viewport; here
    // 9200, so position is about 0.112.
    val maximum = (contentSize - viewport).coerceAtLeast(1f)
    // At either end the position snaps to 0 or 1 from the scroll flags, so a rough average cannot
    // leave the thumb short of the track's end.
    val position = when {
        !back -> 0f
        !forward -> 1f
        else -> (offset / maximum).coerceIn(0f, 1f)
    }
    return Donate106ScrollGeometry(position, extent, scrollable = true)
}

@Composable
internal fun Donate106ListScrollbar(
    state: LazyListState,
    modifier: Modifier = Modifier,
    tag: String,
) {
    // derivedStateOf re-runs when the layout or scroll flags change and notifies readers only when
    // the computed geometry differs.
    val geometry by remember(state) {
        derivedStateOf {
            val layout = state.layoutInfo
            val first = layout.visibleItemsInfo.firstOrNull()
            val last = layout.visibleItemsInfo.lastOrNull()
            if (first == null || last == null) Donate106ScrollGeometry() else donate106ScrollGeometry(
                totalRows = layout.totalItemsCount,
                firstRow = first.index,
                firstStart = first.offset,
                lastRow = last.index,
                lastEnd = last.offset + last.size,
                viewportStart = layout.viewportStartOffset,
                viewportEnd = layout.viewportEndOffset,
                back = state.canScrollBackward,
                forward = state.canScrollForward,
            )
        }
    }
    // The lambda defers reading geometry to the semantics and draw blocks instead of reading it
    // during this composition.
    Donate106Scrollbar({ geometry }, modifier, tag)
}

@Composable
internal fun Donate106GridScrollbar(
    state: LazyGridState,
    columns: Int,
    modifier: Modifier = Modifier,
    tag: String,
) {
    // columns must be positive, since it is the divisor for the row count.
    require(columns > 0)
    val geometry by remember(state, columns) {
        derivedStateOf {
            val layout = state.layoutInfo
            // Entries with a negative row index are ignored.
            val real = layout.visibleItemsInfo.filter { it.row >= 0 }
            val rows = real.groupBy { it.row }
            val firstRow = rows.keys.minOrNull()
            val lastRow = rows.keys.maxOrNull()
            if (firstRow == null || lastRow == null) Donate106ScrollGeometry() else {
                // Ceiling division, treating each item as one cell: 23 items in 4 columns gives
                // (23+3)/4 = 6 rows.
                val rowCount = (layout.totalItemsCount + columns - 1) / columns
                // Items in one row may differ in height, so the row's top is its smallest y offset
                // and its bottom the largest item bottom.
                val firstStart = rows.getValue(firstRow).minOf { it.offset.y }
                val lastEnd = rows.getValue(lastRow).maxOf { it.offset.y + it.size.height }
                donate106ScrollGeometry(
                    totalRows = rowCount,
                    firstRow = firstRow,
                    firstStart = firstStart,
                    lastRow = lastRow,
                    lastEnd = lastEnd,
                    viewportStart = layout.viewportStartOffset,
                    viewportEnd = layout.viewportEndOffset,
                    back = state.canScrollBackward,
                    forward = state.canScrollForward,
                )
            }
        }
    }
    Donate106Scrollbar({ geometry }, modifier, tag)
}

@Composable
private fun Donate106Scrollbar(
    geometry: () -> Donate106ScrollGeometry,
    modifier: Modifier,
    tag: String,
) {
    Box(modifier, contentAlignment = Alignment.TopStart) {
        Canvas(
            Modifier
                .width(10.dp)
                .fillMaxHeight()
                .align(Alignment.CenterEnd)
                .testTag(tag)
                .semantics {
                    // The position is exposed as a 0..1 progress value that tests can check by
                    // tag.
                    progressBarRangeInfo = ProgressBarRangeInfo(geometry().position, 0f..1f)
                },
        ) {
            val scroll = geometry()
            // A zero-height canvas has nothing to draw.
            if (size.height <= 0f) return@Canvas
            val radius = CornerRadius(4.dp.toPx())
            drawRoundRect(color = Color(0xEE101010), cornerRadius = radius)
            if (scroll.scrollable) {
                // The thumb is at least twice the width but never taller than the track, so a tiny
                // extent stays visible: width 10, extent 0.02 on 400 gives 8, raised to 20.
                val minimum = minOf(size.width * 2f, size.height)
                val thumbHeight = (size.height * scroll.extent).coerceIn(minimum, size.height)
                // The thumb moves over the free track: height 400, thumb 100, position 0.5 puts
                // its top at 150.
                val top = (size.height - thumbHeight) * scroll.position
                val thumb = Brush.horizontalGradient(
                    0f to Color(0xFFFFBA08),
                    0.8f to Color(0xFFFFBA08),
                    1f to Color.White,
                )
                drawRoundRect(
                    brush = thumb,
                    topLeft = Offset(0f, top),
                    size = Size(size.width, thumbHeight),
                    cornerRadius = radius,
                )
            }
        }
    }
}
