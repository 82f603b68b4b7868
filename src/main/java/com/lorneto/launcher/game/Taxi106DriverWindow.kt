/*
 * Draws a taxi driver's order-processing screen as a tablet-styled Compose panel. All data comes
 * from one TaxiDriverState, and user choices go back out through two callbacks.
 * Taxi106DriverWindow centres a size-capped tablet over a canvas backdrop and shows the driver's
 * rating and today's totals, a fixed map picture and the current order, with a row of previous,
 * next and accept controls below. The window holds no state of its own, so it changes only when
 * the caller passes a new state. While the state's pending field is non-null, a spinner row
 * appears and the three action controls are disabled.
 */
package com.lorneto.launcher.game

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeContentPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.foundation.Image
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import com.lorneto.launcher.R
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorneto.launcher.core.game.TaxiDriverState
import java.util.Locale

/**
 * Renders one TaxiDriverState snapshot, showing a dash wherever a nullable field is missing. The
 * navigation and accept controls call onAction with 1 for previous, 0 for next and 2 for accept,
 * while the close button calls onClose directly.
 */
@Composable
fun Taxi106DriverWindow(
    s: TaxiDriverState,
    onAction: (Int) -> Unit,
    onClose: () -> Unit
) {
    // Fills the screen inside the safe content insets and centres the tablet, so a notch or system
    // bar never covers it.
    Box(
        Modifier
            .fillMaxSize()
            .safeContentPadding()
            .padding(4.dp),
        contentAlignment = Alignment.Center
    ) {
        // The max caps come before fillMaxSize, so the tablet grows to fill the available space
        // but stops at 560 by 320 dp; on a smaller screen it simply takes the space it gets.
        Box(
            Modifier
                .widthIn(max = 560.dp)
                .heightIn(max = 320.dp)
                .fillMaxSize()
                .testTag("taxi106-tablet"),
            contentAlignment = Alignment.TopStart
        ) {
            // Drawn before the Column so it sits behind the content; matchParentSize takes the
            // box's size without taking part in measuring it.
            Taxi106TabletBackdrop(Modifier.matchParentSize())
            Column(
                Modifier.fillMaxSize().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // The title's weight of 1f takes the leftover width and pushes the close button to
                // the right edge.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "Обработка заказа",
                        Modifier.weight(1f),
                        color = Color(0xFFFFA729),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Visual03Button(
                        "Закрыть",
                        onClose,
                        Modifier
                            .testTag("donor-close")
                            .semantics(mergeDescendants = false) {
                                contentDescription = "Закрыть такси"
                            },
                        background = "bg_rectangle_orange_hgr_cr20"
                    )
                }
                Taxi106Divider()

                // The weight of 1f gives the list only the height left between the header and the
                // action row, so the buttons below stay on screen and the list scrolls instead.
                LazyColumn(
                    Modifier.weight(1f).fillMaxWidth().testTag("taxi-content"),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    item {
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(16.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Locale.ROOT keeps a dot as the decimal mark on every device, so a
                            // rating of 4.876 shows as "4.88"; a null rating shows a dash.
                            val rating = s.rating?.let { String.format(Locale.ROOT, "%.2f", it) } ?: "—"
                            Visual03Panel("bg_rectangle_orange_hgr_cr4_1", Modifier.size(48.dp)) {
                                Text(
                                    rating,
                                    Modifier.align(Alignment.Center),
                                    color = Color.White,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                                Taxi106Text("Выполнено поездок за сегодня: ${s.completed ?: "—"}")
                                // The ruble sign is added only to a non-null income, so 1500 shows
                                // as "1500 ₽" and null shows only a dash.
                                Taxi106Text("Доход за сегодня: ${s.income?.let { "$it ₽" } ?: "—"}")
                            }
                        }
                    }
                    item {
                        MiniMapTablet("driver", Modifier.height(112.dp).fillMaxWidth())
                    }
                    item {
                        // The order is read once, and every field below goes through a null-safe
                        // call, so the panel still draws while no order is present.
                        val o = s.order
                        Visual03Panel("bg_rectangle_black53_cr4", Modifier.fillMaxWidth()) {
                            Column(
                                Modifier.fillMaxWidth().padding(12.dp),
                                verticalArrangement = Arrangement.spacedBy(10.dp),
                                horizontalAlignment = Alignment.Start
                            ) {
                                Taxi106Text("Информация о заказе", bold = true)
                                Row(
                                    Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                                    verticalAlignment = Alignment.Top
                                ) {
                                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                                        Taxi106Text("Тип заказа: ${o?.type ?: "—"}")
                                        Taxi106Text("Начальная точка: ${o?.start ?: "—"}")
                                        Taxi106Text("Конечная точка: ${o?.end ?: "—"}", modifier = Modifier.testTag("taxi106-route-end"))
                                    }
                                    // Against the left column's weight of 1, the weight of 0.7
                                    // gives this column about 41% of the row (0.7 of 1.7) once the
                                    // spacing is taken out.
                                    Column(Modifier.weight(0.7f), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                                        Taxi106Text("Стоимость заказа:")
                                        Text(
                                            o?.let { "${it.price} ₽" } ?: "Ожидаем заказ…",
                                            color = Color(0xFFFFA729),
                                            fontSize = 18.sp,
                                            fontWeight = FontWeight.Bold
                                        )
                                        Taxi106Text("Расстояние: ${o?.distance ?: "—"}")
                                        Taxi106Text("Время: ${o?.duration ?: "—"}")
                                    }
                                }
                            }
                        }
                    }

                    // The error line is added as a list item only when the state carries a
                    // message.
                    s.message?.let {
                        item { Text(it, color = Color(0xFFFFCACA), fontSize = 12.sp) }
                    }
                    // A non-null pending field marks a request still in progress; the same check
                    // disables the controls below.
                    if (s.pending != null) item {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            AsyncVisualIndicator("taxi-driver")
                            Text("Считаем дистанцию по точкам…", color = Color.White, fontSize = 12.sp)
                        }
                    }
                }

                // Kept outside the LazyColumn so the controls stay visible however long the list
                // grows.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    Taxi106Arrow("Назад", previous = true, onClick = { onAction(1) }, enabled = s.pending == null, tag = "taxi-previous")
                    Taxi106Arrow("Далее", previous = false, onClick = { onAction(0) }, enabled = s.pending == null, tag = "taxi-next")
                    // Accepting needs nothing pending and a positive price; with no order the
                    // price falls back to 0, so the button stays disabled until an order arrives.
                    Visual03Button(
                        "Принять заказ",
                        { onAction(2) },
                        Modifier.weight(1f).testTag("taxi-accept"),
                        enabled = s.pending == null && (s.order?.price ?: 0) > 0,
                        background = "bg_rectangle_orange_hgr_cr20"
                    )
                }
            }
        }
    }
}

@Composable
internal fun Taxi106Text(text: String, bold: Boolean = false, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier,
        color = Color.White,
        fontSize = 11.sp,
        fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal
    )
}

@Composable
internal fun Taxi106Divider() {
    Canvas(Modifier.fillMaxWidth().height(1.dp)) {
        drawRect(
            Brush.horizontalGradient(
                listOf(Color(0x00_4D4D4D), Color(0x80_FFFFFF), Color(0x00_4D4D4D))
            )
        )
    }
}

@Composable
private fun Taxi106Arrow(
    label: String,
    previous: Boolean,
    onClick: () -> Unit,
    enabled: Boolean,
    tag: String
) {
    Visual03IconButton(
        "ic_arrow_in_rectangle",
        label,
        onClick,
        Modifier
            .testTag(tag)
            // The same arrow icon is mirrored horizontally for the "previous" direction
            .graphicsLayer { scaleX = if (previous) -1f else 1f },
        enabled
    )
}

@Composable
private fun Taxi106TabletBackdrop(modifier: Modifier) {
    Canvas(modifier) {
        // r is the outer corner radius and b is the bezel width that insets the inner screen.
        val r = 22.dp.toPx()
        val b = 10.dp.toPx()
        drawRoundRect(
            Color.Black,
            cornerRadius = CornerRadius(r)
        )
        drawRoundRect(
            Color(0xFF434343),
            topLeft = Offset(b, b),
            size = Size((size.width - b * 2).coerceAtLeast(0f), (size.height - b * 2).coerceAtLeast(0f)),
            cornerRadius = CornerRadius(8.dp.toPx())
        )
        // Faint tile grid over the inner screen, skipping the first row and column
        val tile = 30.dp.toPx()
        // Tile counts round down, so at 1x density a 300 px tall box gives 10 and rows 1 to 9 are
        // drawn; each tile is inset 3 dp on every side, leaving 24 dp squares with 6 dp gaps.
        for (y in 1 until (size.height / tile).toInt()) {
            for (x in 1 until (size.width / tile).toInt()) {
                drawRoundRect(
                    Color(0x15404040),
                    topLeft = Offset(x * tile + 3.dp.toPx(), y * tile + 3.dp.toPx()),
                    size = Size(tile - 6.dp.toPx(), tile - 6.dp.toPx()),
                    cornerRadius = CornerRadius(2.dp.toPx())
                )
            }
        }
        // The border is drawn last so it lies on top of the shell's edge, following the same outer
        // radius.
        drawRoundRect(Color(0xFF77736B), cornerRadius = CornerRadius(r), style = Stroke(1.dp.toPx()))
    }
}

/** The order's map area on the tablet: the bundled taxi map picture. */
@Composable
private fun MiniMapTablet(tag: String, modifier: Modifier) {
    // Crop scales the picture to cover the whole area while keeping its aspect ratio, and clips
    // what overflows; the tag "driver" makes the test tag "driver-map".
    Image(
        painterResource(R.drawable.client_img_taxi_map),
        contentDescription = null,
        modifier = modifier.testTag("$tag-map"),
        contentScale = ContentScale.Crop
    )
}

/** Spinner shown while the server works on a request. */
@Composable
private fun AsyncVisualIndicator(tag: String) {
    // The test tag is built from the caller's tag, so "taxi-driver" becomes
    // "taxi-driver-progress".
    CircularProgressIndicator(Modifier.size(24.dp).testTag("$tag-progress"), color = Color(0xFFFFA729), strokeWidth = 2.dp)
}
