/*
 * Checks that a product from a marketplace packet is shown on the donor GUI screen, and that
 * clicking it yields a buy selection that ClientMarketplaceProtocol turns into an outgoing packet.
 * ClientDonorGuiProtocol.receive builds the state from packet type 77, DonorGuiScreen reports
 * clicks through onMarketAction, and prepare is called only after the UI step, on the single
 * collected action.
 */
package com.lorneto.launcher.game

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.lorneto.launcher.core.game.ClientDonorGuiProtocol
import com.lorneto.launcher.core.game.ClientMarketplaceProtocol
import com.lorneto.launcher.core.game.MarketAction
import com.lorneto.launcher.core.game.MarketMode
import com.lorneto.launcher.core.game.MarketplaceState
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h480dp")
class MarketScreenTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun aLotFromThePacketIsSelectedForBuying() {
        val packet = JSONObject("""{"o":1,"m":5000,"pn":"Tester","n":[{"id":3,"md":10,"pt":0,"dm":"Кепка","ct":1,"cs":100}]}""")
        val state = ClientDonorGuiProtocol.receive(null, 77, packet) as MarketplaceState
        val actions = mutableListOf<MarketAction>()
        compose.setContent { DonorGuiScreen(state, {}, {}, {}, {}, {}, { _, _ -> }, {}, onMarketAction = { actions += it }) }
        compose.onNodeWithText("Кепка").assertExists()
        compose.onNodeWithTag("market-product-3").performClick()
        assertEquals(listOf<MarketAction>(MarketAction.Select(3, MarketMode.BUY)), actions)
        // prepare returns a pair. Only its second part, the packet, is checked: it is expected to
        // hold type 12 and product id 3 from the click.
        val sent = ClientMarketplaceProtocol.prepare(state, actions.single()).second
        assertEquals(listOf(12, 3), listOf(sent.getInt("t"), sent.getInt("id")))
    }
}
