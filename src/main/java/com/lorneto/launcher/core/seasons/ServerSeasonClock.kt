/*
 * Derives the current season from a server-supplied UTC time instead of the device wall clock.
 * accept records that time together with the elapsed-realtime reading and boot count taken at the
 * same moment. current adds the time elapsed since then, but only while the boot count still
 * matches and elapsed time has not gone backwards. Otherwise current returns the season saved at
 * the last accept, or null if none was stored.
 */
package com.lorneto.launcher.core.seasons

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import android.provider.Settings

class ServerSeasonClock(
    context: Context,
    private val elapsed: () -> Long = SystemClock::elapsedRealtime,
    private val boot: () -> Int = {
        Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1)
    }
) {
    val preferences: SharedPreferences = context.applicationContext
        .getSharedPreferences("cdn-season-clock", Context.MODE_PRIVATE)

    fun accept(serverTimeMillis: Long?) {
        // Only plausible server times (2020-01-01 to 2100-01-01 UTC) are stored.
        if (serverTimeMillis != null
            && serverTimeMillis in 1_577_836_800_000..4_102_444_800_000) {
            preferences.edit()
                .putLong("utc", serverTimeMillis)
                .putLong("elapsed", elapsed())
                .putInt("boot", boot())
                .putString(
                    "confirmedSeason",
                    LauncherSeason.atUtc(serverTimeMillis).name
                )
                .apply()
        }
    }

    fun current(): LauncherSeason? {
        val base = preferences.getLong("utc", 0L)
        val anchor = preferences.getLong("elapsed", -1L)
        val now = elapsed()
        val currentBoot = boot()
        // Without a valid anchor from this boot, fall back to the last confirmed season.
        return if (base <= 0L || anchor < 0L || now < anchor || currentBoot < 0
            || preferences.getInt("boot", -1) != currentBoot) {
            LauncherSeason.entries.firstOrNull {
                it.name == preferences.getString("confirmedSeason", null)
            }
        } else {
            // For example, an anchor of 1_000 and a current reading of 61_000 give the stored
            // server time plus 60_000, one minute later.
            LauncherSeason.atUtc(base + now - anchor)
        }
    }
}
