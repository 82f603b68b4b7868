/*
 * Draws the taxi dialog for a driver or a passenger and turns taps into callbacks; it never
 * changes state itself. When LocalGui106.current is true, the work goes to one of three Taxi106
 * windows. Otherwise one full-screen panel is built with a title row, a scrolling body chosen by
 * the state's type, a footer of action buttons and status lines. Every control reads the passed
 * DonorGuiState, so the screen changes only when the caller supplies a new state after onAction or
 * onSelect. While state.pending is non-null, most action buttons are disabled, so another request
 * of that kind cannot be sent before the server replies.
 */
package com.lorneto.launcher.game

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeContentPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorneto.launcher.core.game.ClientTaxiProtocol
import com.lorneto.launcher.core.game.DonorGuiState
import com.lorneto.launcher.core.game.TaxiDriverState
import com.lorneto.launcher.core.game.TaxiOption
import com.lorneto.launcher.core.game.TaxiPassengerState

/**
 * Picks a layout from the state's runtime type and the LocalGui106 flag. onAction receives raw
 * action codes: 0, 1 and 2 from the driver footer, or ClientTaxiProtocol constants from passenger
 * controls. onSelect receives an option kind with a zero-based index.
 */
@Composable
fun TaxiGuiScreen(
    state: DonorGuiState,
    onAction: (Int) -> Unit,
    onSelect: (TaxiOption, Int) -> Unit,
    onClose: () -> Unit,
) {
    if (state is TaxiDriverState && LocalGui106.current) {
        Taxi106DriverWindow(state, onAction, onClose)
        return
    }
    // This check must come before the general passenger branch below. Otherwise that branch would
    // catch a passenger with no driver and an ORDER or CANCEL request in flight, and the waiting
    // window would never appear.
    if (
        state is TaxiPassengerState &&
        LocalGui106.current &&
        state.driver == null &&
        state.pending in setOf(ClientTaxiProtocol.ORDER, ClientTaxiProtocol.CANCEL)
    ) {
        Taxi106WaitingWindow(state, onAction, onClose)
        return
    }
    // Any other passenger state under the flag, such as one with a driver assigned or with nothing
    // pending, gets the passenger window.
    if (state is TaxiPassengerState && LocalGui106.current) {
        Taxi106PassengerWindow(state, onAction, onSelect, onClose)
        return
    }

    // Fallback layout for drivers and passengers when the flag is off, and for any other state
    // type; the translucent black fill dims everything behind the panel.
    Box(Modifier.fillMaxSize().background(Color(0x88000000)), Alignment.TopStart) {
        BoxWithConstraints(
            Modifier.fillMaxSize().safeContentPadding().padding(12.dp),
            Alignment.Center,
        ) {
            // The width cap of 1100dp only matters on wide screens, where the enclosing box's
            // center alignment keeps the panel in the middle.
            Surface(
                Modifier.fillMaxSize().widthIn(max = 1100.dp),
                RoundedCornerShape(10.dp),
                Color(0xEF171717),
            ) {
                Column(
                    Modifier.padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The title depends only on whether the state is a driver state, and the close
                    // button has no enabled flag, so it works even while a request is pending.
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            if (state is TaxiDriverState) "ЗАКАЗЫ ТАКСИ" else "ВЫЗВАТЬ ТАКСИ",
                            Modifier.weight(1f),
                            Color.White,
                            fontSize = 19.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        Visual03IconButton(
                            "ic_close_single",
                            "Закрыть такси",
                            onClose,
                            Modifier.testTag("donor-close"),
                        )
                    }
                    // The body takes the weighted space and scrolls, so the title row and footer
                    // stay visible however many items the state produces.
                    LazyColumn(
                        Modifier.weight(1f).fillMaxWidth().testTag("taxi-content"),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Other DonorGuiState subtypes add no items, leaving only the title,
                        // footer and status lines.
                        when (state) {
                            is TaxiDriverState -> {
                                item {
                                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                        // Each null statistic renders as an em dash, and income
                                        // gets the ruble suffix only when present.
                                        TaxiValue("Рейтинг", state.rating?.toString() ?: "—", Modifier.weight(1f))
                                        TaxiValue("Заказов за день", state.completed?.toString() ?: "—", Modifier.weight(1f))
                                        TaxiValue(
                                            "Доход за день",
                                            state.income?.let { "$it ₽" } ?: "—",
                                            Modifier.weight(1f),
                                        )
                                    }
                                }
                                item {
                                    // With no current order, every route field shows a dash and
                                    // the price line shows the waiting text instead of a price.
                                    val order = state.order
                                    Surface(shape = RoundedCornerShape(8.dp), color = Color(0xFF262626)) {
                                        Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                            Text("${order?.start ?: "—"}  →  ${order?.end ?: "—"}", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                                            Text("${order?.type ?: "—"} · ${order?.distance ?: "—"} · ${order?.duration ?: "—"}", color = Color.LightGray, fontSize = 13.sp)
                                            Text(order?.let { "${it.price} ₽" } ?: "Ожидаем заказ сервера…", color = Color(0xFFFFBD49), fontSize = 24.sp, fontWeight = FontWeight.Bold)
                                        }
                                    }
                                }
                            }

                            is TaxiPassengerState -> {
                                // True only when no request is pending and no driver is assigned;
                                // the destination button is usable just in that case.
                                val orderLocked = state.pending == null && state.driver == null
                                item {
                                    OutlinedButton(
                                        onClick = { onAction(ClientTaxiProtocol.DESTINATION) },
                                        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).testTag("taxi-destination"),
                                        enabled = orderLocked,
                                        shape = RoundedCornerShape(8.dp),
                                    ) {
                                        Icon(Icons.Outlined.Place, null, tint = Color(0xFFFFB636))
                                        Spacer(Modifier.width(8.dp))
                                        // The weight lets the destination take up to two lines
                                        // while pushing the short edit label to the button's end.
                                        Text(state.destination, Modifier.weight(1f), color = Color.White, maxLines = 2)
                                        Text("Изменить", fontSize = 11.sp)
                                    }
                                }
                                // Once a driver is assigned, the company, rate and payment pickers
                                // are replaced by the driver card, so those choices cannot be
                                // changed after assignment.
                                if (state.driver != null) {
                                    item {
                                        Column(
                                            Modifier.fillMaxWidth().background(Color(0xFF262626), RoundedCornerShape(8.dp)).padding(12.dp),
                                            verticalArrangement = Arrangement.spacedBy(8.dp),
                                        ) {
                                            Text("Водитель найден", color = Color(0xFF70E9A7), fontWeight = FontWeight.Bold)
                                            Text(state.driver.name, color = Color.White, fontSize = 17.sp, modifier = Modifier.testTag("taxi-driver-name"))
                                            Text("${state.driver.car} · ${state.driver.phone}", color = Color.LightGray, fontSize = 13.sp)
                                        }
                                    }
                                } else {
                                    item {
                                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                            // Company indexes run 0 to 2 while labels show 1 to 3.
                                            // The tapped index goes to onSelect, and the highlight
                                            // comes from state.company.
                                            repeat(3) { company ->
                                                Visual03Button(
                                                    "Таксопарк ${company + 1}",
                                                    { onSelect(TaxiOption.COMPANY, company) },
                                                    Modifier.weight(1f).testTag("taxi-company-$company"),
                                                    enabled = state.pending == null,
                                                    background = if (state.company == company) {
                                                        "ic_taxi_element_active"
                                                    } else {
                                                        "ic_taxi_element_inactive"
                                                    },
                                                    selected = state.company == company,
                                                    role = Role.Tab,
                                                )
                                            }
                                        }
                                    }
                                    item {
                                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                            listOf("Эконом", "Комфорт", "Бизнес").forEachIndexed { rate, label ->
                                                val price = state.prices[state.company * 3 + rate]
                                                // A price of zero or less shows as unavailable and
                                                // disables that rate even when nothing is pending.
                                                Visual03Button(
                                                    "$label\n${if (price > 0) "$price ₽" else "Недоступно"}",
                                                    { onSelect(TaxiOption.RATE, rate) },
                                                    Modifier.weight(1f).heightIn(min = 56.dp).testTag("taxi-rate-$rate"),
                                                    enabled = state.pending == null && price > 0,
                                                    background = if (state.rate == rate) {
                                                        "bg_rectangle_black50_cr5_t1_orange"
                                                    } else {
                                                        "bg_rectangle_black53_cr4"
                                                    },
                                                    selected = state.rate == rate,
                                                    role = Role.Tab,
                                                )
                                            }
                                        }
                                    }
                                    item {
                                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                            // Payment index 0 is cash and 1 is bank card; the same
                                            // index picks the balance the order button checks and
                                            // the icon. A null balance shows as a dash.
                                            listOf(
                                                "Наличные" to state.cash,
                                                "Карта" to state.bank,
                                            ).forEachIndexed { payment, money ->
                                                Visual03Button(
                                                    "${money.first} · ${money.second?.let { "$it ₽" } ?: "—"}",
                                                    { onSelect(TaxiOption.PAYMENT, payment) },
                                                    Modifier.weight(1f).testTag("taxi-payment-$payment"),
                                                    enabled = state.pending == null,
                                                    background = if (state.payment == payment) {
                                                        "bg_rectangle_black50_cr5_t1_orange"
                                                    } else {
                                                        "bg_rectangle_black53_cr4"
                                                    },
                                                    selected = state.payment == payment,
                                                    role = Role.Tab,
                                                    icon = if (payment == 0) "img_money" else "img_card",
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                            else -> Unit
                        }
                    }
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        if (state is TaxiDriverState) {
                            // The driver footer sends bare codes: 1 for previous, 0 for next and 2
                            // to accept.
                            Visual03Button("Назад", { onAction(1) }, Modifier.testTag("taxi-previous"), state.pending == null, background = "bg_rectangle_orange_hgr_cr20")
                            Visual03Button("Далее", { onAction(0) }, Modifier.testTag("taxi-next"), state.pending == null, background = "bg_rectangle_orange_hgr_cr20")
                            // A null order counts as price 0, so accept stays disabled until the
                            // server supplies an order with a positive price.
                            Visual03Button(
                                "ПРИНЯТЬ ВЫЗОВ",
                                { onAction(2) },
                                Modifier.weight(1f).testTag("taxi-accept"),
                                enabled = state.pending == null && (state.order?.price ?: 0) > 0,
                                background = "bg_rectangle_orange_hgr_cr20",
                            )
                        } else if (state is TaxiPassengerState) {
                            // Cancel stays enabled while an order request is pending and is
                            // disabled only when a cancel is already awaiting a reply.
                            Visual03Button(
                                "Отменить",
                                { onAction(ClientTaxiProtocol.CANCEL) },
                                Modifier.testTag("taxi-cancel"),
                                enabled = state.pending != ClientTaxiProtocol.CANCEL,
                                background = "bg_rectangle_orange_hgr_cr20",
                            )
                            // Uses the same flat index as the rate row, so this is the price of
                            // the currently selected company and rate.
                            val cost = state.prices[state.company * 3 + state.rate]
                            if (state.driver == null) {
                                val money = if (state.payment == 0) state.cash else state.bank
                                // Ordering needs nothing pending, a positive price and a known
                                // balance of at least that price in the chosen payment. For
                                // example, cost 150 with payment 0 and cash 100 leaves the button
                                // disabled, while switching to a card balance of 200 enables it.
                                Visual03Button(
                                    "ВЫЗВАТЬ · $cost ₽",
                                    { onAction(ClientTaxiProtocol.ORDER) },
                                    Modifier.weight(1f).testTag("taxi-order"),
                                    enabled = state.pending == null && cost > 0 && money != null && money >= cost,
                                    background = "bg_rectangle_orange_hgr_cr20",
                                )
                            }
                        }
                    }
                    // Message and pending come from the base state, so both lines appear under the
                    // footer for any state type that reaches this layout.
                    state.message?.let { Text(it, color = Color(0xFFFFADAD), fontSize = 12.sp, maxLines = 2) }
                    // Shown for any pending request, including a driver's, alongside whatever
                    // buttons that request has disabled.
                    if (state.pending != null) Text("Запрос отправлен, ожидаем ответ сервера…", color = Color.LightGray, fontSize = 11.sp, maxLines = 2)
                }
            }
        }
    }
}

/**
 * Stat tile for the driver row: a gradient card with a title of up to two lines over a one-line
 * bold value. The caller's modifier is applied first, so the weight set in the row sizes the tile
 * before the background and padding are added.
 */
@Composable
private fun TaxiValue(title: String, value: String, modifier: Modifier) {
    Column(
        modifier.background(Brush.verticalGradient(listOf(Color(0xFF383333), Color(0xFF262626))), RoundedCornerShape(8.dp)).padding(10.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        Text(title, color = Color.LightGray, fontSize = 11.sp, maxLines = 2)
        Text(value, color = Color.White, fontSize = 19.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}
