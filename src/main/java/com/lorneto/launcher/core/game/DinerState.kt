/*
 * Diner screen state, reported as DonorGuiState screen 3; satiety may be null.
 */
package com.lorneto.launcher.core.game

data class DinerState(val cash: Int, val satiety: Int?, val selected: Int = 0, override val revision: Int = 0, override val pending: Int? = null, override val message: String? = null) : DonorGuiState {
    override val screen = 3
}
