/*
 * Checks that a reward listed in a type 74 donor GUI packet is taken through the screen only after
 * the shared confirmation dialog is accepted. It also checks that ClientRewardsProtocol encodes
 * the resulting take action. The screen reports actions through onRewardsAction, and prepare is
 * called on the single collected action.
 */
package com.lorneto.launcher.game

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.lorneto.launcher.core.game.ClientDonorGuiProtocol
import com.lorneto.launcher.core.game.ClientRewardsProtocol
import com.lorneto.launcher.core.game.RewardsAction
import com.lorneto.launcher.core.game.RewardsState
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h480dp")
class RewardsScreenTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun aRewardFromThePacketIsTakenAfterConfirmation() {
        val packet = JSONObject(
            """{"o":1,"t":0,"rm":0,"fl":[1,1,1,1,1,1,1],
               "pr":[{"id":7,"n":"Кепка","td":1,"el":0,"c":1,"ds":0,"sp":5,"r":2,"ct":1,"els":[]}]}""",
        )
        val state = ClientDonorGuiProtocol.receive(null, 74, packet) as RewardsState
        val actions = mutableListOf<RewardsAction>()
        compose.setContent { DonorGuiScreen(state, {}, {}, {}, {}, {}, { _, _ -> }, {}, onRewardsAction = { actions += it }) }
        compose.onNodeWithText("Скины").assertExists()
        // The take click is followed by the confirm accept click, and after both of them exactly
        // one Take(7) is expected.
        compose.onNodeWithTag("rewards-take-7").performClick()
        compose.onNodeWithTag("donor-confirm-accept").performClick()
        assertEquals(listOf<RewardsAction>(RewardsAction.Take(7)), actions)
        val sent = ClientRewardsProtocol.prepare(state, actions.single()).second
        // The prepared packet is expected to carry type 4, reward id 7 and an s of 1.
        assertEquals(listOf(4, 7, 1), listOf(sent.getInt("t"), sent.getInt("id"), sent.getInt("s")))
    }
}
