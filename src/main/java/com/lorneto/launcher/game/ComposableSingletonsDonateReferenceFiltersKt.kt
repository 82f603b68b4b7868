/*
 * Lays out two fixed groups of filter entries by calling UnavailableFilter, with each group
 * choosing its arrangement from the enclosing BoxWithConstraintsScope's maxWidth against a 500.dp
 * threshold. The rarity group keeps two rows and only moves one entry between them, while the
 * body-part group switches between a column and a row. The lambdas share no state.
 */
package com.lorneto.launcher.game

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsDonateReferenceFiltersKt {

    // Rarity filters; on narrow widths "Редкий" moves from the first row to the second.
    internal val rarityFilters: (@Composable BoxWithConstraintsScope.() -> Unit) =
        {
            val narrow = this.maxWidth < 500.dp
            Column(
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Weight 1 per entry splits this row equally: three thirds when wide, two halves
                // when narrow.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    UnavailableFilter("Обычный", Color(0xFF737373), Modifier.weight(1f))
                    UnavailableFilter("Необычный", ReferenceGreen, Modifier.weight(1f))
                    if (!narrow) {
                        UnavailableFilter("Редкий", Color(0xFF1997EB), Modifier.weight(1f))
                    }
                }
                // When wide, Эпический (weight 1) plus the Spacer (weight 2) totals 3, so
                // Эпический is as wide as one first-row third. When narrow, Редкий and Эпический
                // each take half, lining up with the first row's halves.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // This test is the inverse of the one in the first row, so Редкий is shown
                    // exactly once at any width.
                    if (narrow) {
                        UnavailableFilter("Редкий", Color(0xFF1997EB), Modifier.weight(1f))
                    }
                    UnavailableFilter("Эпический", Color(0xFF7237DB), Modifier.weight(1f))
                    if (!narrow) {
                        Spacer(Modifier.weight(2f))
                    }
                }
            }
        }

    // Body part filters: stacked in a column on narrow widths, otherwise laid out in one row.
    internal val bodyPartFilters: (@Composable BoxWithConstraintsScope.() -> Unit) =
        {
            if (this.maxWidth < 500.dp) {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // The same three labels are repeated in the wide branch, so both lists must
                    // change together. Body-part entries pass null where rarity entries pass a
                    // color.
                    listOf("Спина", "Голова", "Левое предплечье").forEach { label ->
                        UnavailableFilter(
                            label, null, Modifier.fillMaxWidth()
                        )
                    }
                }
            } else {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // Each of the three labels gets weight 1, an equal share of the row.
                    listOf("Спина", "Голова", "Левое предплечье").forEach { label ->
                        UnavailableFilter(label, null, Modifier.weight(1f))
                    }
                }
            }
        }
}
