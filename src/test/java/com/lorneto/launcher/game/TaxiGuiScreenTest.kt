package com.lorneto.launcher.game

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import com.lorneto.launcher.core.game.ClientDonorGuiProtocol
import com.lorneto.launcher.core.game.ClientTaxiProtocol
import com.lorneto.launcher.core.game.TaxiPassengerState
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TaxiGuiScreenTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun passengerPicksCompanyAndOrders() {
        val prices = (1..9).joinToString(",") { "${it * 10}" }
        var state by mutableStateOf(ClientDonorGuiProtocol.receive(null, 17,
            JSONObject("""{"o":1,"p":[$prices],"pl":"Вокзал","x":10.5,"y":-3,"m":500,"ca":0}""")) as TaxiPassengerState)
        val sent = mutableListOf<String>()
        compose.setContent {
            TaxiGuiScreen(state, { sent += ClientDonorGuiProtocol.action(state, it).toString() }, { option, value -> state = ClientTaxiProtocol.select(state, option, value) }, {})
        }
        compose.onNodeWithText("Вокзал", substring = true).assertExists()
        compose.onNodeWithTag("taxi-company-1").performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithTag("taxi-order").performSemanticsAction(SemanticsActions.OnClick)
        assertEquals(listOf("""{"t":0,"c":1,"r":0,"p":0,"x":10.5,"y":-3,"ma":40,"co":""}"""), sent)
    }
}
