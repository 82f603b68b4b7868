/*
 * Lays out the first two children at the top of the full available box, each measured with no
 * minimum size. Each piece's width is counted minus a 10-unit overlap, and each is then shifted
 * left by that overlap when placed. The first piece's start splits the free span into thirds.
 */
package com.lorneto.launcher.game

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import kotlin.math.roundToInt

private class Donate106HeaderMeasurePolicy(
    private val m: Donate106Metrics,
    private val tabsWidth: Dp,
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        val pieces = measurables.map { it.measure(constraints.copy(minWidth = 0, minHeight = 0)) }
        val overlap = m.dp(10f).toPx()
        val rubyWidth = pieces[0].width - overlap
        val coinWidth = pieces[1].width - overlap
        val rubyStart = (
            2f * tabsWidth.toPx() +
                constraints.maxWidth -
                m.navigationHeight.toPx() +
                2f * m.dp(5f).toPx() -
                2f * overlap -
                rubyWidth -
                m.dp(10f).toPx() -
                coinWidth
            ) / 3f
        // The midpoint between the first piece's end and the last start that leaves room for the
        // navigation height, 10 units and the second piece's width.
        val coinStart = (
            rubyStart + rubyWidth + constraints.maxWidth - m.navigationHeight.toPx() - m.dp(10f).toPx() - coinWidth
            ) / 2f
        return layout(constraints.maxWidth, constraints.maxHeight) {
            pieces[0].place((rubyStart - overlap).roundToInt(), 0)
            pieces[1].place((coinStart - overlap).roundToInt(), 0)
        }
    }
}
