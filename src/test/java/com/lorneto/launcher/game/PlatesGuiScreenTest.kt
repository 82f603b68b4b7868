/*
 * Drives the plates screen through a full round trip. Server packets go in through
 * ClientPlatesProtocol.receive, and each user action runs through ClientPlatesProtocol.prepare,
 * which returns the next state and the packet to send. Order matters here: the generate button
 * stays disabled until prices arrive, and buy can only send a plate after the generated plate has
 * arrived.
 */
package com.lorneto.launcher.game

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import com.lorneto.launcher.core.game.ClientPlatesProtocol
import com.lorneto.launcher.core.game.PlatesAction
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h480dp")
class PlatesGuiScreenTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun generateThenBuyTheServersPlate() {
        val opened = ClientPlatesProtocol.receive(null, JSONObject("""{"o":1,"t":0}"""))!!
        // The state is held as snapshot state, so assignments from both the action callback and
        // runOnIdle recompose the screen.
        var state by mutableStateOf(opened)
        val sent = mutableListOf<String>()
        compose.setContent {
            DonorGuiScreen(state, {}, {}, {}, {}, {}, { _, _ -> }, {},
                onPlatesAction = { action -> ClientPlatesProtocol.prepare(state, action).let { (next, packet) -> state = next; sent += packet.toString() } })
        }
        // No prices yet: nothing can be generated or bought.
        compose.onNodeWithTag("plates-generate").assertIsNotEnabled()
        // The server reply is applied inside runOnIdle, so the screen is idle before the state
        // changes. After this packet the generate button is expected to accept the click.
        compose.runOnIdle { state = ClientPlatesProtocol.receive(state, JSONObject("""{"t":0,"p":100,"pr":500}"""))!! }
        compose.onNodeWithTag("plates-generate").performClick()
        compose.runOnIdle { state = ClientPlatesProtocol.receive(state, JSONObject("""{"t":2,"p":"a123bc","r":"77","nt":1}"""))!! }
        // The plate shows in the preview and fills the edit field.
        compose.onAllNodesWithText("a123bc").assertCountEquals(2)
        compose.onNodeWithTag("plates-buy").performClick()
        // The generate request carries only its type, while the buy request echoes the p, r and nt
        // fields from the type 2 reply.
        assertEquals(listOf("""{"t":2}""", """{"t":3,"p":"a123bc","r":"77","nt":1}"""), sent)
        assertEquals(PlatesAction.Buy, state.request)
    }
}
