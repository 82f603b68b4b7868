/*
 * Feeds screen-66 packets through ClientDonorGuiProtocol.receive into an AdminToolsState, renders
 * it with DonorGuiScreen on an 800x480 dp screen and records the AdminToolsAction values the
 * screen emits. ClientAdminToolsProtocol.prepare returns a pair: its second element is the JSON
 * packet that is checked, and its first element is the state given to the next receive. That
 * chaining is how the kick test reaches the template step.
 */
package com.lorneto.launcher.game

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.lorneto.launcher.core.game.AdminToolsAction
import com.lorneto.launcher.core.game.AdminToolsState
import com.lorneto.launcher.core.game.ClientAdminToolsProtocol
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
class AdminToolsGuiScreenTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun spectatedPlayerInfoAndButtons() {
        // A null previous state opens the menu. id 7 and pn appear together as the heading
        // "Player_One [7]", and the pi entry's n appears as its own row.
        val state = ClientDonorGuiProtocol.receive(null, 66,
            JSONObject("""{"o":1,"t":1,"id":7,"pn":"Player_One","pi":[{"p":1,"n":"Уровень 5","v":2}]}""")) as AdminToolsState
        val sent = mutableListOf<AdminToolsAction>()
        // The eight positional callbacks do nothing; only onAdminAction records.
        compose.setContent { DonorGuiScreen(state, {}, {}, {}, {}, {}, { _, _ -> }, {}, onAdminAction = { sent += it }) }
        compose.onNodeWithText("Player_One [7]").assertExists()
        compose.onNodeWithText("Уровень 5").assertExists()
        // Matches either a text or a content description, so the button is found whether it shows
        // a label or an icon.
        compose.onNode(hasText("Предыдущий") or hasContentDescription("Предыдущий")).performClick()
        assertEquals(listOf<AdminToolsAction>(AdminToolsAction.PlayerButton(2)), sent)
        assertEquals("""{"t":1,"b":2}""", ClientAdminToolsProtocol.prepare(state, sent.single()).second.toString())
    }

    @Test
    fun kickTemplateIsAppliedAfterConfirming() {
        val open = ClientDonorGuiProtocol.receive(null, 66,
            JSONObject("""{"o":1,"t":1,"id":7,"pn":"Player_One","pi":[{"p":1,"n":"Уровень 5","v":2}]}""")) as AdminToolsState
        // Uses the state that prepare returns after button 3 as the previous state, so this t 2
        // packet is read as the answer to that press.
        val state = ClientDonorGuiProtocol.receive(ClientAdminToolsProtocol.prepare(open, AdminToolsAction.PlayerButton(3)).first, 66,
            JSONObject("""{"t":2,"bn":"Кик","bt":[{"bi":1,"bn":"Флуд","be":"Флуд в чате","br":30}]}""")) as AdminToolsState
        val sent = mutableListOf<AdminToolsAction>()
        compose.setContent { DonorGuiScreen(state, {}, {}, {}, {}, {}, { _, _ -> }, {}, onAdminAction = { sent += it }) }
        // The template row joins be and br with " · ".
        compose.onNodeWithText("Флуд в чате · 30").performClick()
        compose.onNodeWithTag("donor-confirm-accept").performClick()
        // The accepted template is sent as its bi, 1.
        assertEquals("""{"t":2,"bi":1}""", ClientAdminToolsProtocol.prepare(state, sent.single()).second.toString())
    }
}
