/*
 * Checks two donor GUI menus whose items report plain integer ids through the screen's action
 * callback: the vehicle radial menu from packet type 27 and the game menu from packet type 14.
 * Each test records the ids it receives, then checks that ClientDonorGuiProtocol.action encodes an
 * id as a packet holding only t.
 */
package com.lorneto.launcher.game

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import com.lorneto.launcher.core.game.ClientDonorGuiProtocol
import com.lorneto.launcher.core.game.GameMenuState
import com.lorneto.launcher.core.game.VehicleMenuState
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h480dp")
class VehicleRadialGuiScreenTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun ringAndSubmenuActionsAreSent() {
        val state = ClientDonorGuiProtocol.receive(null, 27, JSONObject("""{"o":1,"s":[6]}""")) as VehicleMenuState
        val sent = mutableListOf<Int>()
        compose.setContent { DonorGuiScreen(state, { sent += it }, {}, {}, {}, {}, { _, _ -> }, {}) }
        compose.onNodeWithTag("donor-action-6").performClick()
        // Opening group 7 only reveals its submenu and adds no id, so 12 follows 6 directly in the
        // expected list.
        compose.onNodeWithTag("radial-group-7").performClick()
        compose.onNodeWithTag("donor-action-12").performClick()
        assertEquals(listOf(6, 12), sent)
        assertEquals("""{"t":12}""", ClientDonorGuiProtocol.action(state, 12).toString())
    }

    @Test
    fun gameMenuItemsAreSentAndFamilyOpensApart() {
        val state = ClientDonorGuiProtocol.receive(null, 14, JSONObject("""{"o":1}""")) as GameMenuState
        val sent = mutableListOf<Int>()
        var family = 0
        compose.setContent { DonorGuiScreen(state, { sent += it }, {}, {}, {}, { family++ }, { _, _ -> }, {}) }
        compose.onNodeWithTag("donor-menu-4").performClick()
        // The tag ends in -45, a negative id. That item goes to the separate family callback, not
        // to the action list.
        compose.onNodeWithTag("donor-menu--45").performClick()
        assertEquals(listOf(4), sent)
        assertEquals(1, family)
        assertEquals("""{"t":4}""", ClientDonorGuiProtocol.action(state, 4).toString())
    }
}
