/*
 * Draws a dimmed full-screen taxi-ordering panel from a TaxiPassengerState and reports every tap
 * through callbacks instead of changing the state itself. Option taps go to onSelect as a
 * TaxiOption plus an index, and destination, cancel and order taps go to onAction as a
 * ClientTaxiProtocol code. The close button goes to onClose. Choice controls are disabled while a
 * request is pending or a driver is assigned. Once a driver is present, the company and rate rows
 * give way to a driver card and the order button is hidden. Taxi106Choice is the shared tile
 * behind every selectable control except the close button.
 */
package com.lorneto.launcher.game

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.safeContentPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DirectionsCar
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorneto.launcher.core.game.ClientTaxiProtocol
import com.lorneto.launcher.core.game.TaxiOption
import com.lorneto.launcher.core.game.TaxiPassengerState
import kotlin.ranges.coerceAtLeast

/**
 * Stateless screen: what is highlighted, enabled or shown comes only from s, so a caller must feed
 * back a new state after onSelect or onAction for the selection to change.
 */
@Composable
fun Taxi106PassengerWindow(
    s: TaxiPassengerState,
    onAction: (Int) -> Unit,
    onSelect: (TaxiOption, Int) -> Unit,
    onClose: () -> Unit
) {
    // The width-based factor is multiplied into most dp sizes below, so the panel, gaps and corner
    // radii all grow or shrink together with screen width.
    val scale = marketplace106WidthScale(LocalConfiguration.current.screenWidthDp)
    val accent = Color(0xFFEF4711)
    // Choices are locked both while a request awaits an answer and after a driver is assigned, so
    // the user cannot change options under an active order.
    val enabled = s.pending == null && s.driver == null
    // Prices hold three rates per company
    val selectedPrice = s.prices.getOrNull(s.company * 3 + s.rate) ?: 0
    // BoxWithConstraints exposes maxWidth and maxHeight after the safe-content and 12dp padding,
    // which the panel uses to cap its size.
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(Color(0x66000000))
            .safeContentPadding()
            .padding(12.dp),
        contentAlignment = Alignment.Center
    ) {
        // The panel takes the smaller of the available space and the scaled design size; for
        // example, with scale 1 and only 500dp of width available, the width is 500dp rather than
        // 630dp.
        Column(
            Modifier
                .width(minOf(maxWidth, (630 * scale).dp))
                .height(minOf(maxHeight, (360 * scale).dp))
                .testTag("taxi-passenger"),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "ВЫЗВАТЬ ТАКСИ",
                    Modifier.weight(1f),
                    color = accent,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
                Visual03IconButton("ic_close_single", "Закрыть такси", onClose, Modifier.testTag("donor-close"))
            }
            // Weight 1 gives the scrolling list only the height left between the header row and
            // the footer buttons, so the cancel and order buttons stay visible however much
            // content scrolls.
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .testTag("taxi-content"),
                verticalArrangement = Arrangement.spacedBy(9.dp)
            ) {
                item {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy((12 * scale).dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        Column(
                            Modifier
                                .weight(1f)
                                .background(Color(0x80000000), RoundedCornerShape((5 * scale).dp))
                                .padding(8.dp),
                            verticalArrangement = Arrangement.spacedBy(5.dp)
                        ) {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(5.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Icon(
                                    Icons.Outlined.Place,
                                    null,
                                    Modifier.size(20.dp),
                                    tint = accent
                                )
                                Text("МЕСТО НАЗНАЧЕНИЯ", color = Color.LightGray, fontSize = 10.sp)
                            }
                            // The destination tile is never drawn as selected and sends a
                            // DESTINATION action rather than an option selection, but it still
                            // obeys the shared enabled lock.
                            Taxi106Choice(
                                s.destination,
                                enabled,
                                false,
                                { onAction(ClientTaxiProtocol.DESTINATION) },
                                Modifier
                                    .fillMaxWidth()
                                    .testTag("taxi-destination"),
                                accent
                            )
                        }
                        // The payment column is scaled but never narrower than 120dp, so the two
                        // payment labels keep room on small screens.
                        Column(
                            Modifier
                                .width((135 * scale).dp.coerceAtLeast(120.dp))
                                .background(Color(0x80000000), RoundedCornerShape((5 * scale).dp))
                                .padding(6.dp),
                            verticalArrangement = Arrangement.spacedBy(3.dp)
                        ) {
                            Text("СПОСОБ ОПЛАТЫ", color = Color.White, fontSize = 10.sp)
                            // The list position doubles as the payment index: 0 is cash and 1 is
                            // card, compared with s.payment for highlighting and passed to
                            // onSelect. A null balance shows a dash instead of an amount.
                            listOf("Наличные" to s.cash, "Карта" to s.bank)
                                .forEachIndexed { index, (label, balance) ->
                                    val balanceText = balance?.let { "$it ₽" } ?: "—"
                                    Taxi106Choice(
                                        "$label\n$balanceText",
                                        enabled,
                                        s.payment == index,
                                        { onSelect(TaxiOption.PAYMENT, index) },
                                        Modifier
                                            .fillMaxWidth()
                                            .testTag("taxi-payment-$index"),
                                        accent,
                                        if (index == 0) "img_money" else "img_card"
                                    )
                                }
                        }
                    }
                }
                // Without a driver, the company and rate pickers are shown; with one, only the
                // driver card replaces them.
                if (s.driver == null) {
                    item {
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy((12 * scale).dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // Exactly three company tiles are always shown; the index 0 to 2 is
                            // what is compared with s.company and sent, while the label shows it
                            // plus one.
                            repeat(3) { company ->
                                Column(
                                    Modifier.weight(1f),
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                    verticalArrangement = Arrangement.Top
                                ) {
                                    Taxi106Choice(
                                        "Таксопарк ${company + 1}",
                                        enabled,
                                        s.company == company,
                                        { onSelect(TaxiOption.COMPANY, company) },
                                        Modifier
                                            .fillMaxWidth()
                                            .heightIn(min = (67 * scale).dp)
                                            .testTag("taxi-company-$company"),
                                        accent,
                                        car = true
                                    )
                                }
                            }
                        }
                    }
                    item {
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy((12 * scale).dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            listOf("Эконом", "Комфорт", "Бизнес").forEachIndexed { rate, label ->
                                val price = s.prices.getOrNull(s.company * 3 + rate) ?: 0
                                Taxi106Choice(
                                    "$label\n${if (price > 0) "$price ₽" else "Недоступно"}",
                                    enabled && price > 0,
                                    s.rate == rate,
                                    { onSelect(TaxiOption.RATE, rate) },
                                    Modifier
                                        .weight(1f)
                                        .heightIn(min = (68 * scale).dp)
                                        .testTag("taxi-rate-$rate"),
                                    accent
                                )
                            }
                        }
                    }
                } else {
                    // This branch only runs when s.driver is non-null, which lets the name, car
                    // and phone be read without null checks.
                    item {
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .background(Color(0xB3000000), RoundedCornerShape((5 * scale).dp))
                                .padding(12.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            Text(
                                "ВОДИТЕЛЬ НАЙДЕН",
                                color = accent,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold
                            )
                            Text(
                                s.driver.name,
                                Modifier.testTag("taxi-driver-name"),
                                color = Color.White,
                                fontSize = 15.sp
                            )
                            Text(
                                "${s.driver.car} · ${s.driver.phone}",
                                color = Color.LightGray,
                                fontSize = 12.sp
                            )
                        }
                    }
                }
                // An optional message is appended as a last list item so it scrolls with the
                // content rather than pushing the footer.
                s.message?.let {
                    item {
                        Text(it, color = Color(0xFFFFADAD), fontSize = 12.sp)
                    }
                }
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Cancel ignores the shared lock and is disabled only while a cancel request is
                // itself pending, so it stays usable after a driver is assigned or during another
                // pending request.
                Taxi106Choice(
                    "Отменить", s.pending != ClientTaxiProtocol.CANCEL, false, { onAction(ClientTaxiProtocol.CANCEL) },
                    Modifier.testTag("taxi-cancel"), accent
                )
                // The order button exists only before a driver is assigned.
                if (s.driver == null) {
                    // Any payment index other than 0 is treated as card, so the bank balance is
                    // checked.
                    val balance = if (s.payment == 0) s.cash else s.bank
                    // Ordering needs a positive price and a known balance that covers it; for
                    // example, a price of 300 with card selected and a bank balance of 250 gives
                    // false, as does a null balance.
                    val canOrder = enabled && selectedPrice > 0 && balance != null && balance >= selectedPrice
                    // The Box paints the gradient pill behind the button; the inner tile uses
                    // isAction, which makes its own background transparent so the gradient shows
                    // through.
                    Box(
                        Modifier
                            .weight(1f)
                            .heightIn(min = 48.dp)
                            .background(
                                Brush.horizontalGradient(listOf(Color(0xFFDB300D), accent)),
                                RoundedCornerShape((23 * scale).dp)
                            )
                    ) {
                        Taxi106Choice(
                            "ВЫЗВАТЬ · $selectedPrice ₽",
                            canOrder,
                            false,
                            { onAction(ClientTaxiProtocol.ORDER) },
                            Modifier
                                .fillMaxWidth()
                                .testTag("taxi-order"),
                            accent,
                            isAction = true
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shared tile for every option and button: a column of at least 48dp that highlights with an
 * accent border when active, reports active as the selected semantics state, ignores taps when
 * disabled and greys its label. It can show a car icon above the label and a named image beside
 * it.
 */
@Composable
private fun Taxi106Choice(
    label: String,
    enabled: Boolean,
    active: Boolean,
    onClick: () -> Unit,
    modifier: Modifier,
    accent: Color,
    icon: String? = null,
    car: Boolean = false,
    isAction: Boolean = false
) {
    // Action tiles get a transparent fill so a backdrop drawn by the caller, like the order
    // gradient, stays visible; all other tiles get a dark translucent fill.
    val activeBackground = if (isAction) {
        Color.Transparent
    } else {
        Color(0xB3000000)
    }
    // Background and border are applied before the padding, so the fill and outline cover the
    // whole tile and the padding only insets the content; a transparent border keeps inactive
    // tiles the same size as active ones.
    Column(
        modifier
            .heightIn(min = 48.dp)
            .background(activeBackground, RoundedCornerShape(5.dp))
            .border(1.dp, if (active) accent else Color.Transparent, RoundedCornerShape(5.dp))
            .semantics { selected = active }
            .clickable(enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 5.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        // The car icon takes the accent tint only on the active tile, matching the border
        // highlight.
        if (car) {
            Icon(
                Icons.Outlined.DirectionsCar,
                null,
                Modifier.size(24.dp),
                tint = if (active) accent else Color.LightGray
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The image receives the same enabled flag as the tile, so it can follow the tile's
            // disabled look.
            icon?.let {
                Visual03Image(
                    it,
                    modifier = Modifier.size(19.dp),
                    enabled = enabled
                )
            }
            // A weight without fill lets the label shrink to share the row with an image but not
            // stretch past its text, keeping the content centred.
            Text(
                label,
                Modifier.weight(1f, fill = false),
                color = if (enabled) Color.White else Color(0xFF909090),
                fontSize = 11.sp,
                textAlign = TextAlign.Center
            )
        }
    }
}
