/*
 * Loads the shop catalog from the app asset config/donate-items.json and opens the shop with a
 * screen packet whose d is the first type-2 item's basePrice or one below it. A buy must pass the
 * confirmation dialog, and ClientDonateProtocol.buy builds the packet from the state and the item.
 */
package com.lorneto.launcher.game

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.lorneto.launcher.core.game.ClientDonateProtocol
import com.lorneto.launcher.core.game.DonateCarColor
import com.lorneto.launcher.core.game.DonateItem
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
class DonateScreenTest {
    @get:Rule val compose = createComposeRule()
    /**
     * JUnit builds a new instance for each test, so each test reads the asset again.
     */
    private val catalog = ClientDonateProtocol.catalog(
        ApplicationProvider.getApplicationContext<android.app.Application>().assets.open("config/donate-items.json").reader().use { it.readText() },
    )

    @Test
    fun openedOnTheSkinShelfTheShopBuysASkinOnlyAfterConfirmation() {
        // first throws NoSuchElementException if the catalog has no type-2 item.
        val skin = catalog.first { it.type == 2 }
        val state = ClientDonateProtocol.receive(null, JSONObject("""{"o":1,"r":0,"d":${skin.basePrice},"k":2}"""))!!
        val bought = mutableListOf<Pair<DonateItem, DonateCarColor>>()
        compose.setContent {
            // Purchases are recorded as item and colour pairs; the null and empty-list arguments
            // leave those inputs empty.
            DonateGuiScreen(state, catalog, null, emptyList(), {}, { item, color -> bought += item to color }, {}, {})
        }
        compose.onNodeWithTag("donate-item-buy-${skin.id}").performClick()
        // The buy tap only opens the confirmation dialog.
        assertTrue(bought.isEmpty())
        compose.onNodeWithTag("donor-confirm-accept").performClick()
        assertEquals(listOf(skin), bought.map { it.first })
        val packet = ClientDonateProtocol.buy(state, skin)
        // t 0 with m set to the base price and p set to the item id.
        assertEquals(listOf(0, skin.basePrice, skin.id), listOf(packet.getInt("t"), packet.getInt("m"), packet.getInt("p")))
    }

    @Test
    fun aBalanceBelowThePriceKeepsTheConfirmationClosedToBuying() {
        val skin = catalog.first { it.type == 2 }
        val state = ClientDonateProtocol.receive(null, JSONObject("""{"o":1,"r":0,"d":${skin.basePrice - 1},"k":2}"""))!!
        // The purchase callback throws, so any purchase fails the test.
        compose.setContent { DonateGuiScreen(state, catalog, null, emptyList(), {}, { _, _ -> error("bought") }, {}, {}) }
        compose.onNodeWithTag("donate-item-buy-${skin.id}").performClick()
        // With d one below basePrice the dialog still opens, but accept is disabled.
        compose.onNodeWithTag("donor-confirm-accept").assertIsNotEnabled()
    }
}
