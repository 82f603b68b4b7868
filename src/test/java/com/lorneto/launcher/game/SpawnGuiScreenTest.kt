/*
 * Checks that the spawn screen lets the player pick a place and that the enter button sends the
 * picked id through ClientSpawnProtocol.selection. The test owns the state: the pick callback
 * copies it with a new selected id, and the enter callback encodes whatever state is current when
 * it is clicked.
 */
package com.lorneto.launcher.game

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.lorneto.launcher.core.game.ClientSpawnProtocol
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SpawnGuiScreenTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun pickedPlaceIsSentOnEnter() {
        // The m value is a JSON array written inside a string. Choice 4 from it is expected to get
        // its own tagged node.
        var state by mutableStateOf(ClientSpawnProtocol.receive(null, JSONObject("""{"o":1,"m":"[1,4,6]"}"""))!!)
        val sent = mutableListOf<String>()
        compose.setContent {
            SpawnGuiScreen(state, { id -> state = state.copy(selected = id) }, { sent += ClientSpawnProtocol.selection(state).toString() }, {})
        }
        compose.onNodeWithText("Дом семьи").assertExists()
        compose.onNodeWithTag("spawn-choice-4").performClick()
        compose.onNodeWithText("ПОЯВИТЬСЯ").performClick()
        assertEquals(listOf("""{"t":4}"""), sent)
    }
}
