/*
 * Draws the driving-school screen as two parts: a left panel of fixed instruction text and a right
 * scrolling list with one row for each entry in catalog.categories. Each row takes the status and
 * price at the same index in the server state. Only a row whose status is ready has a button that
 * reacts to taps, and that button passes the row index to onAction. Because the function extends
 * ColumnScope, it must be called inside a Column, and it uses that Column's weight to take up the
 * leftover height.
 */
package com.lorneto.launcher.game

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorneto.launcher.core.game.DrivingSchoolState
import com.lorneto.launcher.core.game.SchoolCatalog

@Composable
fun ColumnScope.Visual03SchoolSelection(
    state: DrivingSchoolState,
    catalog: SchoolCatalog,
    onAction: (Int) -> Unit
) {
    // weight(1f) comes from the enclosing ColumnScope, so this row fills whatever height the
    // parent Column's other children leave. After the 12dp gap, the panel gets 0.42 of the width
    // and the list gets 0.58.
    androidx.compose.foundation.layout.Row(
        Modifier
            .fillMaxWidth()
            .weight(1f),
        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        Box(
            Modifier
                .weight(0.42f)
                .fillMaxHeight(),
            contentAlignment = Alignment.TopStart
        ) {
            // matchParentSize gives the background the Box's size without affecting how the Box is
            // measured. It is drawn first, so the text column paints on top of it.
            Visual03Image(
                "bg_top_left_red_mask",
                null,
                Modifier.matchParentSize()
            )
            // The scroll lets the three texts stay readable when the panel is shorter than they
            // are.
            Column(
                Modifier
                    .fillMaxSize()
                    .padding(12.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text("ПОЛУЧИТЕ ВОДИТЕЛЬСКИЕ ПРАВА", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = Color.White)
                Text(
                    "Выберите категорию транспорта. Стоимость и доступность лицензий указаны справа.",
                    fontSize = 13.sp,
                    color = Color.White
                )
                Text(
                    "После подтверждения сервером начнётся подготовка к экзамену.",
                    fontSize = 12.sp,
                    color = Color.LightGray
                )
            }
        }
        // The number of rows comes only from catalog.categories. Statuses or prices past the end
        // of the catalog are never shown.
        LazyColumn(
            Modifier
                .weight(0.58f)
                .fillMaxHeight()
                .testTag("school-categories"),
            verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(10.dp)
        ) {
            itemsIndexed(catalog.categories) { index, category ->
                val configuration = LocalConfiguration.current
                // Screen height is divided by 468dp, and the result is clamped to between 0.78 and
                // 1. For example, a 400dp-tall screen gives about 0.855, so the 67dp row becomes
                // about 57dp. A 300dp screen would give 0.64 but is held at 0.78, and any screen
                // 468dp or taller stays at full size.
                val scale = (configuration.screenHeightDp.dp / 468.dp).coerceIn(0.78f, 1f)
                // Only the row height and padding go through this. Font sizes, the 8dp spacing and
                // the 101x50 button keep fixed sizes.
                fun scaled(value: Float) = (value * scale).dp
                // The server sends one status and one price per category, in catalog order.
                val status = state.statuses.getOrNull(index)
                // Only status 1 can be chosen (ClientDrivingSchoolProtocol.action). A category
                // missing from the server list is never ready, so its button stays disabled.
                val ready = status == 1
                val statusColor = when {
                    ready -> Color.Green
                    else -> Color.LightGray
                }
                // The text has three cases: ready, no entry at this index (the status list is
                // shorter than the catalog), and any other status value.
                val statusText = when {
                    ready -> "Получить лицензию"
                    status == null -> "Нет в списке сервера"
                    else -> "Недоступно"
                }
                // The click reports the category's index, which is its action id.
                val id = index
                key(index) {
                    // The row height shrinks with scale, but the 50dp button does not. At the
                    // lowest scale the row is about 52dp tall and its vertical padding is about
                    // 8.6dp, which leaves the button less height than it asks for.
                    Box(Modifier.fillMaxWidth().height(scaled(67f))) {
                        Visual03Image(
                            "bg_rectangle_black65_cr4",
                            category,
                            Modifier.matchParentSize()
                        )
                        Row(
                            Modifier
                                .matchParentSize()
                                .padding(start = scaled(12f), end = scaled(20f), top = scaled(6f), bottom = scaled(5f)),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp)
                        ) {
                            Column(Modifier.weight(1f), verticalArrangement = androidx.compose.foundation.layout.Arrangement.Center, horizontalAlignment = Alignment.Start) {
                                Text(category, fontSize = 13.sp, fontWeight = FontWeight.Bold, color = Color.White, maxLines = 1)
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text("Статус: ", fontSize = 11.sp, color = Color.White)
                                    Text(statusText, fontSize = 11.sp, fontWeight = FontWeight.Bold, color = statusColor, maxLines = 1)
                                }
                                // A missing price shows a dash. Any present value is inserted
                                // through its string form.
                                val price = "Цена: ${state.prices.getOrNull(index) ?: "—"}"
                                Text(
                                    price,
                                    fontSize = 11.sp,
                                    color = Color.White,
                                    maxLines = 1
                                )
                            }
                            // The label always matches statusText. clickable is enabled only for
                            // ready rows, so taps on unavailable or unlisted categories never
                            // reach onAction.
                            Visual03Image(
                                "bg_button_apply",
                                if (ready) "Получить лицензию" else statusText,
                                Modifier
                                    .width(101.dp)
                                    .height(50.dp)
                                    .clickable(enabled = ready, onClick = { onAction(id) })
                            )
                        }
                    }
                }
            }
        }
    }
}
