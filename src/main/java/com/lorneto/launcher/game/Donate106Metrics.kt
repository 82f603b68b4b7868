/*
 * Scales design sizes into Dp and sp by multiplying by sdpScale.
 */
package com.lorneto.launcher.game

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

internal data class Donate106Metrics(
    val sdpScale: Float,
    val smallestWidth: Int,
) {

    fun dp(value: Float): Dp = Dp(value * sdpScale)
    fun sp(value: Float) = (value * sdpScale).sp
    val navigationHeight: Dp get() = dp(30f)
    /**
     * A width of 450 gives 11.sp, below 400 gives 9.sp, and the footer is 5 larger.
     */
    val headerText: TextUnit get() = when (smallestWidth) {
        in 400..499 -> 11.sp
        in 500..699 -> 13.sp
        in 700..Int.MAX_VALUE -> 15.sp
        else -> 9.sp
    }
    val footerText: TextUnit get() = (headerText.value + 5).sp
}
