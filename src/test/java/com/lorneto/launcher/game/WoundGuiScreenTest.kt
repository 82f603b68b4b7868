/*
 * Checks that the wound screen shows the player parsed from incoming JSON and that tapping the
 * hospital control sends one choice, which ClientWoundProtocol.prepare turns into the expected
 * outgoing payload.
 */
package com.lorneto.launcher.game

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.lorneto.launcher.core.game.ClientWoundProtocol
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h480dp")
class WoundGuiScreenTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun hospitalChoiceIsSent() {
        // receive returns a nullable state, so the !! fails the test at this point if the JSON is
        // not accepted.
        val state = ClientWoundProtocol.receive(null, JSONObject("""{"o":1,"id":12,"p":"Nick_Name","h":0}"""))!!
        val sent = mutableListOf<Int>()
        // Only the first callback records values; the other seven ignore their input.
        compose.setContent { DonorGuiScreen(state, { sent += it }, {}, {}, {}, {}, { _, _ -> }, {}) }
        compose.onNodeWithText("Nick_Name [12]").assertExists()
        compose.onNodeWithTag("wound-hospital").performClick()
        // single() also fails if the click emitted nothing or more than one value.
        assertEquals("""{"t":2}""", ClientWoundProtocol.prepare(state, sent.single()).second.toString())
    }
}
