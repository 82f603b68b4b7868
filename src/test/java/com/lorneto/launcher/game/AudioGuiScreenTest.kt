/*
 * Parses a screen-9 audio packet, presses play, next and a tab, and checks two things: the ints
 * the screen reports through its first two callbacks, and the packets that
 * ClientDonorGuiProtocol.action and audioTab build from them.
 */
package com.lorneto.launcher.game

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.lorneto.launcher.core.game.AudioMenuState
import com.lorneto.launcher.core.game.ClientDonorGuiProtocol
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h480dp")
class AudioGuiScreenTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun playSendsTheSlotThatTheProtocolAccepts() {
        // nu is 2, matching the two station names r0 and r1.
        val state = ClientDonorGuiProtocol.receive(null, 9, JSONObject("""{"o":1,"t":0,"p":1,"nu":2,"r0":"Радио 1","r1":"Радио 2","b":1}""")) as AudioMenuState
        val sent = mutableListOf<Int>()
        val tabs = mutableListOf<Int>()
        // The first callback collects action codes and the second collects tab indices.
        compose.setContent { DonorGuiScreen(state, { sent += it }, { tabs += it }, {}, {}, {}, { _, _ -> }, {}) }
        compose.onNodeWithText("Радио 2").assertExists()
        compose.onNodeWithTag("audio-play-1").performClick()
        compose.onNodeWithTag("audio-next").performClick()
        compose.onNodeWithTag("audio-tab-1").performClick()
        // Play on slot 1 reports 1 and next reports 5, in click order; the tab click goes only to
        // tabs.
        assertEquals(listOf(1, 5), sent)
        // The play code 1 becomes a t 2 packet carrying the slot as b.
        assertEquals("""{"t":2,"b":1}""", ClientDonorGuiProtocol.action(state, sent[0]).toString())
        assertEquals("""{"t":1,"b":1}""", ClientDonorGuiProtocol.audioTab(state, tabs.single()).toString())
    }
}
