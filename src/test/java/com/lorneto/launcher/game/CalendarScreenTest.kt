package com.lorneto.launcher.game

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
class CalendarScreenTest {
    @Test
    fun theCalendarPacketShowsItsDaysAndClaimsTheAvailableDayAndBonus() {
        val days = (0 until 42).map { if (it == 0) 3 else if (it == 1) 2 else 1 }
        val packet = JSONObject().put("o", 1).put("d", 5).put("tp", 60).put("lv", 4)
            .put("ml", org.json.JSONArray(days)).put("bl", org.json.JSONArray(listOf(2, 1, 1, 1, 1)))
        val state = ClientDonorGuiProtocol.receive(null, 71, packet)!!
        val claimed = mutableListOf<Int>()
        val screen = ScreenProbe { DonorGuiScreen(state, { claimed += it }, {}, {}, {}, {}, { _, _ -> }, {}) }
        assertTrue("donor-gui-71" in screen.labels())
        assertFalse(screen.enabled("calendar-claim-0"))
        screen.click("calendar-claim-1")
        screen.click("calendar-claim-1000")
        assertEquals(listOf(1, 1000), claimed)
        val day = ClientDonorGuiProtocol.action(state, 1)
        val bonus = ClientDonorGuiProtocol.action(state, 1000)
        assertEquals(listOf(2, 1, 1), listOf(day.getInt("t"), day.getInt("l"), day.getInt("id")))
        assertEquals(listOf(2, 2, 0), listOf(bonus.getInt("t"), bonus.getInt("l"), bonus.getInt("id")))
    }
}
