/*
 * Checks moving an item out of the inventory side of the storage screen: select a slot, raise the
 * quantity, then transfer. It then verifies both the StorageAction and the packet that
 * ClientStorageProtocol.prepare builds from it. The state comes from a type 34 donor GUI packet,
 * and actions are collected through onStorageAction.
 */
package com.lorneto.launcher.game

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import com.lorneto.launcher.core.game.ClientDonorGuiProtocol
import com.lorneto.launcher.core.game.ClientStorageProtocol
import com.lorneto.launcher.core.game.StorageAction
import com.lorneto.launcher.core.game.StorageArea
import com.lorneto.launcher.core.game.StorageGuiState
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h480dp")
class StorageGuiScreenTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun pickedItemMovesToTheFirstFreeTrunkCell() {
        val state = ClientDonorGuiProtocol.receive(null, 34,
            JSONObject("""{"o":1,"tb":0,"sl":4,"sb":4,"it":[[5,2,0,0]],"ic":[],"ai":[],"mw":30,"cw":120}""")) as StorageGuiState
        val sent = mutableListOf<StorageAction>()
        compose.setContent { DonorGuiScreen(state, {}, {}, {}, {}, {}, { _, _ -> }, {}, onStorageAction = { sent += it }) }
        // Slot tags join the StorageArea name and the cell index, so INVENTORY-0 is the first
        // inventory cell.
        compose.onNodeWithTag("storage-slot-INVENTORY-0").performClick()
        compose.onNodeWithTag("storage-quantity-plus").performClick()
        compose.onNodeWithTag("storage-transfer").performClick()
        assertEquals(StorageArea.INVENTORY, sent.single().area)
        // The packet is expected to hold ga 5 from the item, old and new slots both 0, and v 2
        // after the single plus press.
        assertEquals("""{"t":0,"ga":5,"os":0,"ns":0,"v":2}""", ClientStorageProtocol.prepare(state, sent.single()).second.toString())
    }
}
