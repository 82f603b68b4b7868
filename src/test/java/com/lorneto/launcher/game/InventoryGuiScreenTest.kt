/*
 * Checks under Robolectric that a click on an inventory card, followed by its use button, yields
 * one InventoryAction, and that ClientInventoryProtocol.action encodes that action as the expected
 * JSON. The state is built by ClientInventoryProtocol.receive, and actions are caught through the
 * onAction callback before they are encoded.
 */
package com.lorneto.launcher.game

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.lorneto.launcher.core.game.ClientInventoryProtocol
import com.lorneto.launcher.core.game.InventoryAction
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InventoryGuiScreenTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun itemCardUsesTheItem() {
        // The !! makes the test fail at once if receive returns null for this packet.
        val state = ClientInventoryProtocol.receive(null, JSONObject("""{"o":1,"n":"Nick_Name","lv":3,"id":7,"m":1000,"w":2,"mw":30,"sl":8,"it":[5,1,2,0]}"""))!!
        val sent = mutableListOf<InventoryAction>()
        compose.setContent { InventoryGuiScreen(state, {}, {}, onAction = { sent += it }) }
        compose.onNodeWithTag("inventory-nickname").assertExists()
        compose.onNodeWithText("#5").performClick()
        compose.onNodeWithText("Использовать / надеть").performClick()
        // single() also fails the test if the two clicks produced no action or more than one.
        assertEquals("""{"t":19,"ga":5,"s":2}""", ClientInventoryProtocol.action(state, sent.single()).toString())
    }
}
