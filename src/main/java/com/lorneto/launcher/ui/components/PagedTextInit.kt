package com.lorneto.launcher.ui.components

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// Resets the paged text back to a single page starting at offset 0.
internal fun pagedTextInit(
    starts: MutableState<List<Int>>,
    page: MutableIntState,
) {
    // Reset both together so page 0 stays a valid index into starts.
    starts.value = listOf(0)
    page.intValue = 0
}
