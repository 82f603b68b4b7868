package com.lorneto.launcher.game

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import com.lorneto.launcher.core.game.ClientDonorGuiProtocol
import com.lorneto.launcher.core.game.VehicleMenuState
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VehicleRadialGuiScreenTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun ringAndSubmenuActionsAreSent() {
        val state = ClientDonorGuiProtocol.receive(null, 27, JSONObject("""{"o":1,"s":[6]}""")) as VehicleMenuState
        val sent = mutableListOf<Int>()
        compose.setContent { VehicleRadialGuiScreen(state, { sent += it }, {}) }
        compose.onNodeWithTag("donor-action-6").performClick()
        compose.onNodeWithTag("radial-group-7").performClick()
        compose.onNodeWithTag("donor-action-12").performClick()
        assertEquals(listOf(6, 12), sent)
        assertEquals("""{"t":12}""", ClientDonorGuiProtocol.action(state, 12).toString())
    }
}
