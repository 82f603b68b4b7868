/*
 * Draws the taxi search wait screen from a TaxiPassengerState: a dimmed full-screen backdrop
 * centres a small panel holding a status line, a fixed wait message and a cancel action. The only
 * state it reads is s.pending, and a pending CANCEL switches both labels to their cancelling
 * wording. Input leaves only through onAction and onClose, so the caller owns every state change.
 */
package com.lorneto.launcher.game

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeContentPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorneto.launcher.core.game.ClientTaxiProtocol
import com.lorneto.launcher.core.game.TaxiPassengerState

@Composable
fun Taxi106WaitingWindow(s: TaxiPassengerState, onAction: (Int) -> Unit, onClose: () -> Unit) {
    // True only while a cancel request is pending; any other pending value keeps the search
    // wording.
    val cancelling = s.pending == ClientTaxiProtocol.CANCEL
    // The semi-transparent black backdrop covers the whole screen behind the panel, and safe
    // content padding keeps the panel clear of system bars and cutouts.
    Box(Modifier.fillMaxSize().background(Color(0x66000000)).safeContentPadding().padding(12.dp), contentAlignment = Alignment.Center) {
        // Wider panel when the system font is scaled up
        Surface(modifier = Modifier.width(if (LocalDensity.current.fontScale > 1.15f) 280.dp else 240.dp).testTag("taxi106-wait"), shape = RoundedCornerShape(4.dp), color = Color(0xCC252525)) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) gives the status text the row's remaining width, which keeps the
                    // close icon at the right edge.
                    Text(if (cancelling) "Отменяем поиск…" else "Идет поиск такси…", modifier = Modifier.weight(1f).testTag("taxi-order").semantics { disabled() }, color = Color(0xFFBFBFBF), fontSize = 13.sp)
                    Visual03IconButton("ic_close_single", "Закрыть такси", onClose, modifier = Modifier.testTag("donor-close"))
                }
                Text("Пожалуйста, подождите", fontSize = 12.sp, fontWeight = FontWeight.Bold, color = Color.White, modifier = Modifier.fillMaxWidth())
                // Sends the CANCEL code through onAction. The fourth argument is !cancelling, so
                // it turns false once that cancel is pending, while the label switches to the
                // waiting text.
                Gui106Action(if (cancelling) "Ожидаем отмену" else "Отменить", { onAction(ClientTaxiProtocol.CANCEL) }, Modifier.fillMaxWidth().testTag("taxi-cancel"), !cancelling, Standalone106Colors.GrayBlue)
            }
        }
    }
}
