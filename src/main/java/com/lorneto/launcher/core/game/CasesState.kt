/*
 * Immutable cases-screen state whose DonorGuiState screen is always ClientCasesProtocol.SCREEN.
 */
package com.lorneto.launcher.core.game

/**
 * Only cases, selected, bc, dust, opened and bonuses are required; the rest default to empty,
 * null, false or zero.
 */
data class CasesState(
    val cases: List<CaseEntry>, val selected: Int, val bc: Int, val dust: Int, val opened: Int,
    val bonuses: List<CaseBonus>, val awards: List<CaseAward> = emptyList(),
    val results: List<Int> = emptyList(), val quoteOne: Int? = null, val quoteTen: Int? = null,
    val safeProtocol: Boolean = false, val request: CasesAction? = null, val unknown: Boolean = false,
    override val revision: Int = 0, override val pending: Int? = null,
    override val message: String? = null,
) : DonorGuiState { override val screen = ClientCasesProtocol.SCREEN }
