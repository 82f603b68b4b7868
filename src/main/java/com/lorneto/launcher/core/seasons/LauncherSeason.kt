/*
 * Maps an epoch-millisecond time to a season by its UTC month in three-month groups, with December
 * to February as winter.
 */
package com.lorneto.launcher.core.seasons

import java.time.Instant
import java.time.ZoneOffset

enum class LauncherSeason {
    WINTER, SPRING, SUMMER, AUTUMN;
    companion object {
        fun atUtc(timeMillis: Long): LauncherSeason {
            val month = Instant.ofEpochMilli(timeMillis).atOffset(ZoneOffset.UTC).month.value
            return when(month) { 12,1,2 -> WINTER; in 3..5 -> SPRING; in 6..8 -> SUMMER; else -> AUTUMN }
        }
    }
}
