/*
 * Checks that the tuning screen from packet type 28 buys a part only after the shared confirmation
 * is accepted, and installs an owned part directly. Both are reported through onTuningAction, and
 * ClientTuningProtocol is checked to encode the buy. The k pairs list parts 33 and 34, and the
 * test expects a buy button for 33 and an install button for 34.
 */
package com.lorneto.launcher.game

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.lorneto.launcher.core.game.ClientDonorGuiProtocol
import com.lorneto.launcher.core.game.ClientTuningProtocol
import com.lorneto.launcher.core.game.TuningAction
import com.lorneto.launcher.core.game.TuningState
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h480dp")
class TuningGuiScreenTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun partOfferIsBoughtAfterConfirmationAndBoughtPartsInstall() {
        val state = ClientDonorGuiProtocol.receive(null, 28,
            JSONObject("""{"o":1,"w":0,"s":3,"j":1000,"m":100000,"n":"Тюнинг","k":[[33,0],[34,1]]}""")) as TuningState
        val sent = mutableListOf<TuningAction>()
        compose.setContent { DonorGuiScreen(state, {}, {}, {}, {}, {}, { _, _ -> }, {}, onTuningAction = { sent += it }) }
        compose.onNodeWithText("Гидравлика").assertExists()
        compose.onNodeWithTag("tuning-buy-33").performClick()
        compose.onNodeWithTag("donor-confirm-accept").performClick()
        // The install takes no confirmation click; the expected list has it right after the buy.
        compose.onNodeWithTag("tuning-install-34").performClick()
        assertEquals(listOf(TuningAction.BuyPart(33), TuningAction.Install(34)), sent)
        // Only the buy action's packet is checked: type 7, with d set to the part id.
        assertEquals("""{"t":7,"d":33}""", ClientTuningProtocol.prepare(state, sent[0]).second.toString())
    }
}
