/*
 * Opens the family menu from a screen-45 packet, then copies the state straight onto a loaded
 * RANKS page with two rank names, so no ranks round trip is needed. It confirms a permission
 * change and checks the FamilyAction and the packet ClientFamilyProtocol.prepare builds from it.
 */
package com.lorneto.launcher.game

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.lorneto.launcher.core.game.ClientDonorGuiProtocol
import com.lorneto.launcher.core.game.ClientFamilyProtocol
import com.lorneto.launcher.core.game.FamilyAction
import com.lorneto.launcher.core.game.FamilyMenuState
import com.lorneto.launcher.core.game.FamilyPage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h480dp")
class FamilyGuiScreenTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun leaderChangesARankPermissionAfterConfirming() {
        val open = ClientDonorGuiProtocol.receive(null, 45,
            JSONObject("""{"o":1,"n":"Семья","k":1,"m":5,"j":7,"pn":"Nick_Name","pi":12,"pc":1,"rp":[1,2,3,4,5,5],"mr":5}""")) as FamilyMenuState
        // Marking RANKS as loaded lets the page render the given ranks instead of waiting for
        // them.
        val state = open.copy(page = FamilyPage.RANKS, loaded = setOf(FamilyPage.RANKS), ranks = listOf("Новичок", "Старший"))
        val sent = mutableListOf<FamilyAction>()
        // The fourth callback receives family actions.
        compose.setContent { DonorGuiScreen(state, {}, {}, {}, { sent += it }, {}, { _, _ -> }, {}) }
        compose.onNodeWithText("Старший").assertExists()
        compose.onNodeWithText("с ранга 2").performClick()
        compose.onNodeWithTag("donor-confirm-accept").performClick()
        // Choosing "с ранга 2" and accepting gives Permission(1, 3).
        assertEquals(listOf<FamilyAction>(FamilyAction.Permission(1, 3)), sent)
        // id and r carry the action's two values, and k matches the menu packet's k.
        assertEquals("""{"t":5,"id":1,"s":2,"r":3,"k":1,"n":1}""", ClientFamilyProtocol.prepare(state, sent.single()).second.toString())
    }
}
