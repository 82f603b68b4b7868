/*
 * Renders the number-plate screen from a PlatesState and turns each button press into a
 * PlatesAction passed to onAction, while closing goes through onClose instead. The screen's own
 * data is limited to the two edit fields, which hold typed text until Edit is pressed and are
 * reset whenever the incoming plate or region value changes. Each button's enabled flag is
 * recomputed on every recomposition by dry-running ClientPlatesProtocol.prepare against the
 * current state and the action that button would send.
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorneto.launcher.R
import com.lorneto.launcher.core.game.ClientPlatesProtocol
import com.lorneto.launcher.core.game.PlatesAction
import com.lorneto.launcher.core.game.PlatesState

/**
 * Number plates (screen 1): country tabs, the plate preview, editing, generating and buying. A
 * button is enabled only while ClientPlatesProtocol.prepare accepts its action for this state.
 */
@Composable
internal fun PlatesGuiScreen(
    state: PlatesState,
    onAction: (PlatesAction) -> Unit,
    onClose: () -> Unit,
) {
    // Built once and kept across recompositions, since remember is given no keys here.
    val font = remember { FontFamily(Font(R.font.visual03_nomera_regular)) }
    // The edit fields start from the current plate and follow each new plate from the server.
    var plate by remember(state.plate) { mutableStateOf(state.plate) }
    var region by remember(state.region) { mutableStateOf(state.region) }
    // Any exception from prepare counts as not allowed, and its return value is dropped. Because
    // Edit is checked with the typed plate and region, that button's enabled state follows the
    // fields keystroke by keystroke.
    fun allowed(action: PlatesAction) = runCatching { ClientPlatesProtocol.prepare(state, action) }.isSuccess

    // A full-screen semi-transparent black scrim (alpha 0x88) with the panel centred and padded
    // clear of system bars and cutouts.
    Box(
        Modifier.fillMaxSize().background(Color(0x88000000)).safeContentPadding().padding(10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Visual03Panel("bg_rectangle_black73_47_crb10", Modifier.widthIn(max = 620.dp).fillMaxWidth()) {
            // Scrolls vertically so the controls stay reachable when the content is taller than
            // the screen.
            Column(
                Modifier.fillMaxWidth().padding(12.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("НОМЕРНЫЕ ЗНАКИ", Modifier.weight(1f), Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Visual03IconButton("ic_close_single", "Закрыть номера", onClose, Modifier.testTag("donor-close"))
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The tab index is the position in ClientPlatesProtocol.countries, and
                    // PlatesAction.Country and state.country use the same index. For example, the
                    // fourth tab sends Country(3) and shows as selected when state.country is 3.
                    ClientPlatesProtocol.countries.forEachIndexed { index, name ->
                        Visual03Button(
                            name,
                            { onAction(PlatesAction.Country(index)) },
                            Modifier.weight(1f).testTag("plates-country-$index"),
                            enabled = allowed(PlatesAction.Country(index)),
                            selected = state.country == index,
                            role = Role.Tab,
                        )
                    }
                }
                Plates106Preview(state, font, Modifier.fillMaxWidth())
                // state.country is used directly as an index into formats, so it must lie within
                // that list.
                Text(ClientPlatesProtocol.formats[state.country], color = Color.LightGray, fontSize = 11.sp)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(plate, { plate = it }, Modifier.weight(2f).testTag("plates-edit-number"), singleLine = true, label = { Text("Номер") })
                    // UA and BY plates carry no region.
                    if (state.country == 0 || state.country == 3) {
                        OutlinedTextField(region, { region = it }, Modifier.weight(1f).testTag("plates-edit-region"), singleLine = true, label = { Text("Регион") })
                    }
                    // Sends the local field values rather than the state's. When the region field
                    // is hidden, region keeps whatever it last held, which starts as state.region.
                    Visual03Button(
                        "Изменить",
                        { onAction(PlatesAction.Edit(plate, region)) },
                        Modifier.weight(1f).testTag("plates-edit"),
                        enabled = allowed(PlatesAction.Edit(plate, region)),
                    )
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // A null price is shown as a dash. Whether the button is enabled is still
                    // decided only by prepare.
                    Visual03Button(
                        "Сгенерировать · ${state.generationPrice ?: "—"} ₽",
                        { onAction(PlatesAction.Generate) },
                        Modifier.weight(1f).testTag("plates-generate"),
                        enabled = allowed(PlatesAction.Generate),
                    )
                    // The label switches to the bought text once state.purchased is set, but
                    // enablement still comes only from prepare.
                    Visual03Button(
                        if (state.purchased) "Куплено" else "Купить · ${state.purchasePrice ?: "—"} ₽",
                        { onAction(PlatesAction.Buy) },
                        Modifier.weight(1f).testTag("plates-buy"),
                        enabled = allowed(PlatesAction.Buy),
                        background = "bg_rectangle_orange_hgr_cr5",
                    )
                }
                // Shows the state's message, if there is one, capped at three lines.
                state.message?.let { Text(it, Modifier.testTag("donor-error"), Color(0xFFFFADAD), fontSize = 12.sp, maxLines = 3) }
            }
        }
    }
}
