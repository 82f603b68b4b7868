/*
 * Builds a screen-71 calendar packet by hand, then checks which claim buttons are enabled and
 * which ints clicks report. It also checks that ClientDonorGuiProtocol.action separates day claims
 * from the bonus claim.
 */
package com.lorneto.launcher.game

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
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
class CalendarScreenTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun theCalendarPacketShowsItsDaysAndClaimsTheAvailableDayAndBonus() {
        // The 42 day values are 3 at index 0, 2 at index 1 and 1 everywhere else. The test expects
        // claim-1 to be enabled and claim-2 to be disabled.
        val days = (0 until 42).map { if (it == 0) 3 else if (it == 1) 2 else 1 }
        val packet = JSONObject().put("o", 1).put("d", 5).put("lv", 4)
            .put("ml", org.json.JSONArray(days)).put("bl", org.json.JSONArray(listOf(2, 1, 1, 1, 1)))
        val state = ClientDonorGuiProtocol.receive(null, 71, packet)!!
        val claimed = mutableListOf<Int>()
        compose.setContent { DonorGuiScreen(state, { claimed += it }, {}, {}, {}, {}, { _, _ -> }, {}) }
        compose.onNodeWithTag("calendar-claim-2").assertIsNotEnabled()
        compose.onNodeWithTag("calendar-claim-1").performClick()
        // The bonus claim reports 1000 through the same int callback as the days.
        compose.onNodeWithTag("calendar-claim-1000").performClick()
        assertEquals(listOf(1, 1000), claimed)
        val day = ClientDonorGuiProtocol.action(state, 1)
        val bonus = ClientDonorGuiProtocol.action(state, 1000)
        // Both claims send t 2. l tells them apart, 1 for a day with its id and 2 for the bonus
        // with id 0.
        assertEquals(listOf(2, 1, 1), listOf(day.getInt("t"), day.getInt("l"), day.getInt("id")))
        assertEquals(listOf(2, 2, 0), listOf(bonus.getInt("t"), bonus.getInt("l"), bonus.getInt("id")))
    }
}
