/*
 * Checks the cases screen built from a screen-73 packet. An open is recorded only after the shared
 * confirmation dialog is accepted. ClientCasesProtocol.prepare turns it into a packet priced from
 * the case packet. With cv 0, every open button stays disabled.
 */
package com.lorneto.launcher.game

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.lorneto.launcher.core.game.CasesAction
import com.lorneto.launcher.core.game.ClientCasesProtocol
import com.lorneto.launcher.core.game.ClientDonorGuiProtocol
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h480dp")
class CasesScreenTest {
    @get:Rule val compose = createComposeRule()

    /**
     * Two cases, ids 1 and 2, one prize, and q1 100 with q10 900. cv is 1 when safe is true and 0
     * otherwise.
     */
    private fun packet(safe: Boolean) = JSONObject(
        """{"t":1,"cs":1,"cc":[{"id":1,"cot":0,"du":0},{"id":2,"cot":0,"du":0}],"bc":500,"pc":0,"bcc":0,"cb":[],
           "aw":[{"id":5,"n":"Приз","sp":10}],"q1":100,"q10":900,"cv":${if (safe) 1 else 0}}""",
    )

    @Test
    fun aCaseOpensAtTheQuotedPriceOnlyAfterConfirmation() {
        val state = ClientDonorGuiProtocol.receive(null, 73, packet(safe = true))!!
        val actions = mutableListOf<CasesAction>()
        compose.setContent { DonorGuiScreen(state, {}, {}, {}, {}, {}, { _, _ -> }, {}, onCasesAction = { actions += it }) }
        compose.onNodeWithText("Приз").assertExists()
        compose.onNodeWithTag("cases-open-1").performClick()
        // Tapping open only raises the confirmation, so nothing is recorded yet.
        assertTrue(actions.isEmpty())
        compose.onNodeWithTag("donor-confirm-accept").performClick()
        assertEquals(listOf<CasesAction>(CasesAction.Open(1, 1)), actions)
        // The cast is needed because receive returns the general donor state type. q is 100, the
        // packet's q1, the price quoted for one case.
        val sent = ClientCasesProtocol.prepare(state as com.lorneto.launcher.core.game.CasesState, actions.single()).second
        assertEquals(listOf(2, 1, 1, 100), listOf(sent.getInt("t"), sent.getInt("cs"), sent.getInt("type"), sent.getInt("q")))
        compose.onNodeWithTag("cases-store").performClick()
        // The store button reports Donate, appended after the open.
        assertEquals(CasesAction.Donate, actions.last())
    }

    @Test
    fun withoutTheServersSafeProtocolNoCaseCanBeOpened() {
        val state = ClientDonorGuiProtocol.receive(null, 73, packet(safe = false))!!
        compose.setContent { DonorGuiScreen(state, {}, {}, {}, {}, {}, { _, _ -> }, {}) }
        compose.onNodeWithTag("cases-open-1").assertIsNotEnabled()
        compose.onNodeWithTag("cases-open-2").assertIsNotEnabled()
    }
}
