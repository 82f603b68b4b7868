package com.lorneto.launcher.core.game

/** The game's reward browser (screen 74) — BP tier rewards and marketplace catalogue. */
data class RewardsState(
    val items: List<RewardEntry>,
    val source: RewardSource,
    /** Category ids offered by the filter bar. */
    val filters: List<Int>,
    /** Default category is 1. */
    val selectedFilter: Int = 1,
    val lastPage: Boolean = false,
    val needsRefresh: Boolean = false,
    val request: RewardsAction? = null,
    override val pending: Int? = null,
    override val revision: Int = 0,
    override val message: String? = null,
) : DonorGuiState {
    /**
     * Always 74; it is not a constructor parameter, so copy() cannot change it.
     */
    override val screen: Int = 74
}
