package com.lorneto.launcher.game

import com.lorneto.launcher.core.game.ClientDonorGuiProtocol
import com.lorneto.launcher.core.game.ClientMarketplaceProtocol
import com.lorneto.launcher.core.game.MarketAction
import com.lorneto.launcher.core.game.MarketMode
import com.lorneto.launcher.core.game.MarketplaceState
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h480dp")
class MarketScreenTest {
    @Test
    fun aLotFromThePacketIsSelectedForBuying() {
        val packet = JSONObject("""{"o":1,"m":5000,"pn":"Tester","n":[{"id":3,"md":10,"pt":0,"dm":"Кепка","ct":1,"cs":100}]}""")
        val state = ClientDonorGuiProtocol.receive(null, 77, packet) as MarketplaceState
        val actions = mutableListOf<MarketAction>()
        val screen = ScreenProbe { DonorGuiScreen(state, {}, {}, {}, {}, {}, { _, _ -> }, {}, onMarketAction = { actions += it }) }
        assertTrue("Кепка" in screen.labels())
        screen.click("market-product-3")
        assertEquals(listOf<MarketAction>(MarketAction.Select(3, MarketMode.BUY)), actions)
        val sent = ClientMarketplaceProtocol.prepare(state, actions.single()).second
        assertEquals(listOf(12, 3), listOf(sent.getInt("t"), sent.getInt("id")))
    }
}
