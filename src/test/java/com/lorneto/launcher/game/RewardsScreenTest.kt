package com.lorneto.launcher.game

import com.lorneto.launcher.core.game.ClientDonorGuiProtocol
import com.lorneto.launcher.core.game.ClientRewardsProtocol
import com.lorneto.launcher.core.game.RewardsAction
import com.lorneto.launcher.core.game.RewardsState
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h480dp")
class RewardsScreenTest {
    @Test
    fun aRewardFromThePacketIsTakenAfterConfirmation() {
        val packet = JSONObject(
            """{"o":1,"t":0,"rm":0,"fl":[1,1,1,1,1,1,1],
               "pr":[{"id":7,"n":"Кепка","td":1,"el":0,"c":1,"ds":0,"sp":5,"r":2,"ct":1,"els":[]}]}""",
        )
        val state = ClientDonorGuiProtocol.receive(null, 74, packet) as RewardsState
        val actions = mutableListOf<RewardsAction>()
        val screen = ScreenProbe { DonorGuiScreen(state, {}, {}, {}, {}, {}, { _, _ -> }, {}, onRewardsAction = { actions += it }) }
        assertTrue("Кепка" in screen.labels() && "Скины" in screen.labels())
        screen.click("rewards-take-7")
        screen.click("donor-confirm-accept")
        assertEquals(listOf<RewardsAction>(RewardsAction.Take(7)), actions)
        val sent = ClientRewardsProtocol.prepare(state, actions.single()).second
        assertEquals(listOf(4, 7, 1), listOf(sent.getInt("t"), sent.getInt("id"), sent.getInt("s")))
    }
}
