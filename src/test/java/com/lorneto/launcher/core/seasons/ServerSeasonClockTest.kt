/*
 * Checks that ServerSeasonClock projects the season from the last accepted server time plus
 * elapsed time while the boot count stays the same. Once the boot count changes, it falls back to
 * the season of the accepted time itself.
 */
package com.lorneto.launcher.core.seasons

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServerSeasonClockTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val jan31 = 1_769_817_600_000L // 2026-01-31T00:00Z
    private val day = 86_400_000L

    @Test
    fun projectsServerTimeWithinTheSameBootAndFallsBackToTheConfirmedSeasonAfterReboot() {
        var now = 1_000L
        var bootCount = 7
        // Elapsed time and boot count are lambdas over local vars, so the test moves them
        // directly.
        val clock = ServerSeasonClock(context, elapsed = { now }, boot = { bootCount })
        // Before any server time is accepted there is no season.
        assertNull(clock.current())
        clock.accept(1_000L) // implausible server time: ignored
        assertNull(clock.current())

        clock.accept(jan31)
        now += 40 * day // 2026-03-12: spring, projected by elapsed time
        assertEquals(LauncherSeason.SPRING, clock.current())

        bootCount = 8 // another boot: the elapsed anchor no longer counts
        assertEquals(LauncherSeason.WINTER, clock.current())
    }
}
