/*
 * Checks ClientConnectionController's timing through its frame, watchdog, retryResult and
 * retryManually calls, with times in milliseconds from a controller created at 0.
 */
package com.lorneto.launcher.core.game

import com.lorneto.launcher.core.game.ClientConnectionController.Stage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ClientConnectionControllerTest {
    @Test
    fun selectsOnceRetriesTwiceAutomaticallyThenOnceByHand() {
        val controller = ClientConnectionController(0)
        assertTrue(controller.frame(true, 2, 0, 100).selectServer)
        assertFalse(controller.frame(true, 2, 0, 200).selectServer)
        // A failure at 300 schedules the first automatic retry at 1,800, 1,500 later; one at 2,000
        // schedules the second at 5,000, 3,000 later.
        assertEquals(1_800L, controller.frame(true, 2, -1, 300).retryAt)
        assertTrue(controller.watchdog(1_800).retryConnection)
        assertEquals(5_000L, controller.retryResult(-1, 2_000).retryAt)
        assertTrue(controller.watchdog(5_000).retryConnection)
        // The third failure ends in FAILED with one manual retry left; after that, canRetry is
        // false.
        val failed = controller.retryResult(-1, 5_100)
        assertEquals(Stage.FAILED, failed.stage)
        assertEquals(-1, failed.code)
        assertEquals(3, failed.attempts)
        assertTrue(failed.canRetry)
        assertTrue(controller.retryManually(6_000).retryConnection)
        assertFalse(controller.retryResult(-1, 6_100).canRetry)
    }

    @Test
    fun bootAndConnectTimeouts() {
        // With no frame at all, a watchdog at 90,000 reports -103; after frames at 1,000 and
        // 2,000, one at 61,000 reports -101.
        assertEquals(-103, ClientConnectionController(0).watchdog(90_000).code)
        val controller = ClientConnectionController(0)
        controller.frame(true, 2, 0, 1_000)
        controller.frame(true, 2, 2, 2_000)
        val timedOut = controller.watchdog(61_000)
        assertEquals(-101, timedOut.code)
        assertTrue(timedOut.error!!.contains("AUTH"))
        assertFalse(timedOut.canRetry)
    }
}
