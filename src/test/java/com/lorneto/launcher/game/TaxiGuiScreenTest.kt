/*
 * Covers both taxi roles on the donor GUI screen: a passenger state from packet type 17 and a
 * driver order from packet type 16. In each test the action callback encodes the clicked id with
 * ClientDonorGuiProtocol.action against the current state and records the JSON text. The passenger
 * test also routes option changes through ClientTaxiProtocol.select, so the chosen company is
 * already in the state when the order is encoded.
 */
package com.lorneto.launcher.game

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.lorneto.launcher.core.game.ClientDonorGuiProtocol
import com.lorneto.launcher.core.game.ClientTaxiProtocol
import com.lorneto.launcher.core.game.TaxiPassengerState
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h480dp")
class TaxiGuiScreenTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun passengerPicksCompanyAndOrders() {
        // Builds the nine prices 10, 20 and so on up to 90 as a comma list for the p array.
        val prices = (1..9).joinToString(",") { "${it * 10}" }
        var state by mutableStateOf(ClientDonorGuiProtocol.receive(null, 17,
            JSONObject("""{"o":1,"p":[$prices],"pl":"Вокзал","x":10.5,"y":-3,"m":500,"ca":0}""")) as TaxiPassengerState)
        val sent = mutableListOf<String>()
        compose.setContent {
            DonorGuiScreen(state, { sent += ClientDonorGuiProtocol.action(state, it).toString() }, {}, {}, {}, {},
                { option, value -> state = ClientTaxiProtocol.select(state, option, value) }, {})
        }
        compose.onNodeWithText("Вокзал", substring = true).assertExists()
        compose.onNodeWithTag("taxi-company-1").performClick()
        compose.onNodeWithTag("taxi-order").performClick()
        // With company 1 picked, the order is expected to carry ma 40 and the packet's coordinates
        // 10.5 and -3.
        assertEquals(listOf("""{"t":0,"c":1,"r":0,"p":0,"x":10.5,"y":-3,"ma":40,"co":""}"""), sent)
    }

    @Test
    fun driverAcceptsTheServersOrder() {
        val state = ClientDonorGuiProtocol.receive(null, 16,
            JSONObject("""{"o":1,"t":1,"s":"Вокзал","e":"Порт","d":"2 км","ti":"5 мин","m":300,"ty":"Эконом"}"""))!!
        val sent = mutableListOf<String>()
        compose.setContent { DonorGuiScreen(state, { sent += ClientDonorGuiProtocol.action(state, it).toString() }, {}, {}, {}, {}, { _, _ -> }, {}) }
        // Scrolling to the end point text also fails the test if that text is not in the content
        // list.
        compose.onNodeWithTag("taxi-content").performScrollToNode(hasText("Конечная точка: Порт"))
        compose.onNodeWithTag("taxi-accept").performClick()
        assertEquals(listOf("""{"t":0,"b":2}"""), sent)
    }
}
