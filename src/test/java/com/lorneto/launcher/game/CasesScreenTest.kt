package com.lorneto.launcher.game

import com.lorneto.launcher.core.game.CasesAction
import com.lorneto.launcher.core.game.ClientCasesProtocol
import com.lorneto.launcher.core.game.ClientDonorGuiProtocol
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h480dp")
class CasesScreenTest {
    private fun packet(safe: Boolean) = JSONObject(
        """{"t":1,"cs":1,"cc":[{"id":1,"cot":0,"du":0},{"id":2,"cot":0,"du":0}],"bc":500,"pc":0,"bcc":0,"cb":[],
           "aw":[{"id":5,"n":"Приз","sp":10}],"q1":100,"q10":900,"cv":${if (safe) 1 else 0}}""",
    )

    @Test
    fun aCaseOpensAtTheQuotedPriceOnlyAfterConfirmation() {
        val state = ClientDonorGuiProtocol.receive(null, 73, packet(safe = true))!!
        val actions = mutableListOf<CasesAction>()
        val screen = ScreenProbe { DonorGuiScreen(state, {}, {}, {}, {}, {}, { _, _ -> }, {}, onCasesAction = { actions += it }) }
        assertTrue("Приз" in screen.labels())
        screen.click("cases-open-1")
        assertTrue(actions.isEmpty())
        screen.click("donor-confirm-accept")
        assertEquals(listOf<CasesAction>(CasesAction.Open(1, 1)), actions)
        val sent = ClientCasesProtocol.prepare(state as com.lorneto.launcher.core.game.CasesState, actions.single()).second
        assertEquals(listOf(2, 1, 1, 100), listOf(sent.getInt("t"), sent.getInt("cs"), sent.getInt("type"), sent.getInt("q")))
        screen.click("cases-store")
        assertEquals(CasesAction.Donate, actions.last())
    }

    @Test
    fun withoutTheServersSafeProtocolNoCaseCanBeOpened() {
        val state = ClientDonorGuiProtocol.receive(null, 73, packet(safe = false))!!
        val screen = ScreenProbe { DonorGuiScreen(state, {}, {}, {}, {}, {}, { _, _ -> }, {}) }
        assertFalse(screen.enabled("cases-open-1"))
        assertFalse(screen.enabled("cases-open-2"))
    }
}
