/*
 * Holds the diner state in mutableStateOf so each onDinerSelect result recomposes the screen.
 * Buying is expected only while the selected products fit the cash in m. The action callback
 * builds its packet from whatever state is current.
 */
package com.lorneto.launcher.game

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import com.lorneto.launcher.core.game.ClientDinerProtocol
import com.lorneto.launcher.core.game.ClientDonorGuiProtocol
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h480dp")
class DinerGuiScreenTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun selectedProductsAreBoughtOnlyWhenCashCovers() {
        // m is 200, the cash the selection is measured against.
        var state by mutableStateOf(ClientDinerProtocol.receive(null, JSONObject("""{"o":1,"m":200,"satiety":40}"""))!!)
        val sent = mutableListOf<String>()
        compose.setContent {
            // Reads state at click time, so the packet reflects the selection made by the earlier
            // clicks.
            DonorGuiScreen(state, { sent += ClientDonorGuiProtocol.action(state, it).toString() }, {}, {}, {}, {}, { _, _ -> }, {},
                onDinerSelect = { state = ClientDinerProtocol.select(state, it) })
        }
        // Nothing is selected yet, so buy starts disabled.
        compose.onNodeWithTag("diner-buy").assertIsNotEnabled()
        compose.onNodeWithTag("diner-product-0").performClick()
        compose.onNodeWithTag("diner-product-4").performClick()
        compose.onNodeWithTag("diner-buy").performClick()
        // Products 0 and 4 together are sent as one packet with r 17.
        assertEquals(listOf("""{"t":1,"r":17}"""), sent)
        // 120 + 230 > 200: the buy button turns off again.
        compose.onNodeWithTag("diner-product-1").performClick()
        compose.onNodeWithTag("diner-buy").assertIsNotEnabled()
    }
}
