/*
 * Renders the login screen from a parsed auth packet and checks that a login and a
 * forgotten-password request each reach the packet callback, in click order.
 */
package com.lorneto.launcher.game

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.lorneto.launcher.core.game.ClientAuthProtocol
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthGuiScreenTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun loginAndForgottenPasswordAreSent() {
        // !! fails the test if this packet yields no screen state.
        val state = ClientAuthProtocol.receive(null, JSONObject("""{"o":1,"r":1,"p":1}""")).state!!
        val sent = mutableListOf<String>()
        // The callback's second argument is ignored; packets are kept as JSON text for comparison.
        compose.setContent { AuthGuiScreen(state, "Nick_Name", { packet, _ -> sent += packet.toString() }, {}, {}, 7) }
        // onNode needs exactly one match, so the screen must have a single editable field.
        compose.onNode(hasSetTextAction()).performTextInput("secret1")
        compose.onNodeWithText("ВОЙТИ В ИГРУ").performClick()
        compose.onNodeWithText("Забыли пароль?").performClick()
        // The login packet carries the typed text as s; the forgotten-password one carries only t
        // 7 and r.
        assertEquals(listOf("""{"t":6,"s":"secret1","r":0}""", """{"t":7,"r":0}"""), sent)
    }
}
