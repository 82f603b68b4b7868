/*
 * Shows the in-game donor windows. DonorGuiScreen picks one window composable by the concrete type
 * of the DonorGuiState and gives it only the callbacks that window uses. While it is shown, the
 * system back gesture closes the window, and a request still pending after ten seconds is reported
 * through onTimeout. The calendar and cases windows are defined here too. The cases window holds a
 * paid or irreversible action in local state and sends it only after the user confirms it in a
 * dialog.
 */
package com.lorneto.launcher.game

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeContentPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorneto.launcher.core.game.AdminToolsAction
import com.lorneto.launcher.core.game.AdminToolsState
import com.lorneto.launcher.core.game.AudioMenuState
import com.lorneto.launcher.core.game.CalendarMenuState
import com.lorneto.launcher.core.game.ClientCasesProtocol
import com.lorneto.launcher.core.game.CasesAction
import com.lorneto.launcher.core.game.CasesState
import com.lorneto.launcher.core.game.DinerState
import com.lorneto.launcher.core.game.Donor106ClientCatalog
import com.lorneto.launcher.core.game.DonorGuiState
import com.lorneto.launcher.core.game.DrivingSchoolState
import com.lorneto.launcher.core.game.FamilyAction
import com.lorneto.launcher.core.game.FamilyMenuState
import com.lorneto.launcher.core.game.GameMenuState
import com.lorneto.launcher.core.game.InventoryDefinition
import com.lorneto.launcher.core.game.MarketAction
import com.lorneto.launcher.core.game.MarketplaceState
import com.lorneto.launcher.core.game.PlatesAction
import com.lorneto.launcher.core.game.PlatesState
import com.lorneto.launcher.core.game.RewardsAction
import com.lorneto.launcher.core.game.RewardsState
import com.lorneto.launcher.core.game.StorageAction
import com.lorneto.launcher.core.game.StorageGuiState
import com.lorneto.launcher.core.game.TaxiDriverState
import com.lorneto.launcher.core.game.TaxiOption
import com.lorneto.launcher.core.game.TaxiPassengerState
import com.lorneto.launcher.core.game.TuningAction
import com.lorneto.launcher.core.game.TuningState
import com.lorneto.launcher.core.game.VehicleMenuState
import com.lorneto.launcher.core.game.WoundState
import com.lorneto.launcher.core.theme.YankyzzTheme

import kotlinx.coroutines.delay

/**
 * Theme of the in-game donor windows: the launcher's dark theme.
 */
@Composable
fun DonorGuiTheme(content: @Composable () -> Unit) = YankyzzTheme(content)

/**
 * Entry point for every donor window. Each optional callback defaults to a no-op, and each catalog
 * defaults to an empty one, so a caller only wires what its windows need.
 */
@Composable
internal fun DonorGuiScreen(
    state: DonorGuiState,
    onAction: (Int) -> Unit,
    onAudioTab: (Int) -> Unit,
    onClose: () -> Unit,
    onFamilyAction: (FamilyAction) -> Unit,
    onMenuFamily: () -> Unit,
    onTaxiSelect: (TaxiOption, Int) -> Unit,
    onTimeout: (Int) -> Unit,
    storageCatalog: Map<Int, InventoryDefinition> = emptyMap(),
    onStorageAction: (StorageAction) -> Unit = {},
    onStorageRefresh: () -> Unit = {},
    onDinerSelect: (Int) -> Unit = {},
    onMarketAction: (MarketAction) -> Unit = {},
    onTuningAction: (TuningAction) -> Unit = {},
    onPlatesAction: (PlatesAction) -> Unit = {},
    onRewardsAction: (RewardsAction) -> Unit = {},
    onFamilyInvite: (Int) -> Unit = {},
    onCasesAction: (CasesAction) -> Unit = {},
    onAdminAction: (AdminToolsAction) -> Unit = {},
    visualCatalog: Donor106ClientCatalog = Donor106ClientCatalog(),
) {
    // Always enabled, so while this screen is composed a back press is routed to onClose and is
    // not handled further up.
    BackHandler(enabled = true, onBack = onClose)
    // Reports a timeout when a pending request gets no answer within 10 seconds.
    LaunchedEffect(state.pending, state.revision) {
        // The effect is keyed on pending and revision, so a change to either cancels the running
        // countdown and starts a new one. If pending turns null within ten seconds, the coroutine
        // is cancelled before onTimeout can run.
        if (state.pending != null) {
            delay(10_000)
            // Passes the revision the effect was keyed on, so the receiver can tell which state
            // the timeout belongs to.
            onTimeout(state.revision)
        }
    }
    DonorGuiTheme {
        // The flag is false only for the game menu and the vehicle radial menu, and true for every
        // other window.
        Gui106WindowTheme(state !is GameMenuState && state !is VehicleMenuState) {
            // The tag includes state.screen, so tests can find the window shown for each screen.
            Box(Modifier.fillMaxSize().testTag("donor-gui-${state.screen}")) {
            when (state) {
                is VehicleMenuState -> Box(Modifier.fillMaxSize().background(Color(0x66000000))) {
                    VehicleRadialGuiScreen(state, onAction, onClose)
                }
                is WoundState -> WoundGuiScreen(state, onAction)
                is GameMenuState -> GameMenuGuiScreen(state, onAction, onMenuFamily, onClose)
                is FamilyMenuState -> FamilyGuiScreen(state, onFamilyAction, onClose, storageCatalog, onFamilyInvite, visualCatalog)
                is TaxiDriverState, is TaxiPassengerState -> TaxiGuiScreen(state, onAction, onTaxiSelect, onClose)
                is StorageGuiState -> StorageGuiScreen(state, storageCatalog, onStorageAction, onStorageRefresh, onClose)
                is AudioMenuState -> AudioGuiScreen(state, onAction, onAudioTab, onClose)
                is DinerState -> DinerGuiScreen(state, onDinerSelect, { onAction(1) }, onClose)
                is CalendarMenuState -> CalendarGuiScreen(state, onAction, onClose)
                is DrivingSchoolState -> DrivingSchoolGuiScreen(state, onAction, onClose)
                is MarketplaceState -> MarketplaceGuiScreen(state, storageCatalog, onMarketAction, onClose)
                is TuningState -> TuningGuiScreen(state, onTuningAction, onClose)
                is PlatesState -> PlatesGuiScreen(state, onPlatesAction, onClose)
                is RewardsState -> RewardsGuiScreen(state, storageCatalog, onRewardsAction, onClose)
                is CasesState -> CasesGuiScreen(state, onCasesAction, onClose, visualCatalog, storageCatalog)
                is AdminToolsState -> AdminToolsGuiScreen(state, onAdminAction, onClose)
            }
            }
        }
    }
}

@Composable
private fun CalendarGuiScreen(state: CalendarMenuState, onAction: (Int) -> Unit, onClose: () -> Unit) {
    // A translucent black scrim covers the whole screen behind the calendar panel.
    Box(Modifier.fillMaxSize().background(Color(0x88000000))) {
        // safeContentPadding keeps the panel clear of system bars and cutouts, and the extra 12 dp
        // adds a margin before centring.
        BoxWithConstraints(Modifier.fillMaxSize().safeContentPadding().padding(12.dp), Alignment.Center) {
                Surface(
                    modifier = Modifier.widthIn(max = 1080.dp).fillMaxSize(),
                    shape = RoundedCornerShape(10.dp),
                    color = if (LocalGui106.current) Standalone106Colors.Background else Color(0xEB181818),
                ) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Visual03Image("ic_calendar", modifier = Modifier.size(24.dp))
                            Spacer(Modifier.width(10.dp))
                            // The weight lets the title take all leftover width, which pushes the
                            // close button to the right end of the row.
                            Text("КАЛЕНДАРЬ", Modifier.weight(1f), color = Color.White, fontSize = 19.sp, fontWeight = FontWeight.Bold)
                            Visual03IconButton("ic_close_new", "Закрыть календарь", onClose, Modifier.testTag("donor-close"))
                        }
                        CalendarGuiContent(state, onAction)
                        // Shown only when the state carries a message, limited to two lines and
                        // tagged for tests.
                        state.message?.let { Text(it, color = Color(0xFFFFADAD), fontSize = 12.sp, maxLines = 2, modifier = Modifier.testTag("donor-error")) }
                    }
                }
            }
    }
}

/**
 * Renders the cases window and, when needed, a confirmation dialog on top of it.
 */
@Composable
private fun CasesGuiScreen(
    state: CasesState,
    onAction: (CasesAction) -> Unit,
    onClose: () -> Unit,
    visualCatalog: Donor106ClientCatalog,
    storageCatalog: Map<Int, InventoryDefinition>,
) {
    // Paid and irreversible actions wait here for the confirmation dialog before they are sent.
    var confirm by remember { mutableStateOf<CasesAction?>(null) }
    // Input is allowed only when no request is pending and the state is not marked unknown. The
    // same flag is passed to both the window and the dialog.
    val ready = state.pending == null && !state.unknown
    // While results are on screen the protocol accepts neither a new selection nor a new opening.
    Cases106Window(state, ready, state.results.isNotEmpty(), onAction, { confirm = it }, onClose, visualCatalog, storageCatalog)
    // The dialog exists only while an action is waiting. Clearing confirm removes it.
    confirm?.let { action ->
        val text = when (action) {
            is CasesAction.Open -> "Открыть кейс ×${if (action.mode == 1) 1 else 10} за ${ClientCasesProtocol.price(state, action.mode)} BC?"
            is CasesAction.Results -> "Распылить результаты?"
            is CasesAction.Dust -> "Использовать пыль?"
            else -> "Забрать бонус?"
        }
        // Both buttons clear confirm first. On confirm, the stored action is then sent, so the
        // dialog closes whatever onAction does next.
        DonorConfirmation("Подтверждение", text, ready, { confirm = null }, { confirm = null; onAction(action) })
    }
}
