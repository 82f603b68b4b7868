/*
 * Immutable calendar menu state for a donor GUI screen, carrying day and bonus lists, revision
 * counters, an optional pending value and a message.
 */
package com.lorneto.launcher.core.game

data class CalendarMenuState(
    val daysLeft: Int?, val playSecondsLeft: Int?, val level: Int?,
    val days: List<Int> = emptyList(), val bonuses: List<Int> = emptyList(),
    override val revision: Int = 0, override val pending: Int? = null, override val message: String? = null,
    val timerRevision: Int = 0,
) : DonorGuiState { override val screen = 71 }
