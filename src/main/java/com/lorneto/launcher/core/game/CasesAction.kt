/*
 * Closed set of cases-screen actions: variants with arguments are data classes, and argument-free
 * ones are singleton data objects.
 */
package com.lorneto.launcher.core.game

sealed interface CasesAction {
    data class Select(val id: Int) : CasesAction
    data class Open(val id: Int, val mode: Int) : CasesAction
    data class Bonus(val id: Int) : CasesAction
    data class Results(val spray: Boolean) : CasesAction
    data object Dust : CasesAction
    data object Refresh : CasesAction
    data object Donate : CasesAction
    data object Pass : CasesAction
}
