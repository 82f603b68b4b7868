/*
 * Immutable snapshot of a marketplace screen: player nickname and money, selected tab, one page of
 * products with paging, optional profile and detail, pending request and refresh actions, plus the
 * revision, pending and message values that DonorGuiState requires.
 */
package com.lorneto.launcher.core.game

data class MarketplaceState(
    val nickname: String, val money: Int, val tab: MarketTab = MarketTab.MAIN,
    val products: List<MarketProduct> = emptyList(), val page: Int = 1, val pages: Int = 1,
    val profile: MarketProfile? = null, val detail: MarketDetail? = null,
    val request: MarketAction? = null, val financialUnknown: Boolean = false,
    val refresh: MarketAction? = null,
    override val revision: Int = 0, override val pending: Int? = null, override val message: String? = null
) : DonorGuiState {
    /**
     * Fixed screen number that every instance reports.
     */
    override val screen = 77
}
