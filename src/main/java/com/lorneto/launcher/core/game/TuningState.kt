/*
 * Holds an immutable snapshot of the tuning screen, reported as screen 28: car id and value,
 * money, parts, confirmed purchases, an optional request, and exit and refresh flags. Revision,
 * pending and message default to 0, null and null.
 */
package com.lorneto.launcher.core.game

data class TuningState(
    val title: String, val window: Int, val clientCarId: Int, val carValue: Int, val money: Int, val parts: List<TuningPart>,
    val confirmedPurchases: Set<Int> = emptySet(), val request: TuningAction? = null, val exitRequested: Boolean = false,
    val canRefresh: Boolean = false, val refresh: Boolean = false,
    override val revision: Int = 0, override val pending: Int? = null, override val message: String? = null,
) : DonorGuiState {
    // Screen id of the tuning GUI
    override val screen: Int = 28
}
