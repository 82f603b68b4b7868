package com.lorneto.launcher.game

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import com.lorneto.launcher.core.game.ClientDinerProtocol
import com.lorneto.launcher.core.game.DinerState
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DinerGuiScreenTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun selectedProductsAreBoughtOnlyWhenCashCovers() {
        var state by mutableStateOf(ClientDinerProtocol.receive(null, JSONObject("""{"o":1,"m":200,"satiety":40}"""))!!)
        val bought = mutableListOf<DinerState>()
        compose.setContent { Gui106WindowTheme { DinerGuiScreen(state, { state = ClientDinerProtocol.select(state, it) }, { bought += state }, {}) } }
        compose.onNodeWithTag("diner-buy").assertIsNotEnabled()
        compose.onNodeWithTag("diner-product-0").performClick()
        compose.onNodeWithTag("diner-product-4").performClick()
        compose.onNodeWithTag("diner-buy").performClick()
        assertEquals("""{"t":1,"r":17}""", ClientDinerProtocol.buy(bought.single()).toString())
        // 120 + 230 > 200: the buy button turns off again.
        compose.onNodeWithTag("diner-product-1").performClick()
        compose.onNodeWithTag("diner-buy").assertIsNotEnabled()
    }
}
