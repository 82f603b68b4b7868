/*
 * Holds the admin tools menu data (selected player, nickname, info rows, title, templates and
 * report) plus the revision, pending and message fields required by DonorGuiState.
 */
package com.lorneto.launcher.core.game

// State of the admin tools menu.
data class AdminToolsState(
    val page: Int,
    val playerId: Int? = null,
    val nickname: String = "",
    val info: List<AdminPlayerInfo> = emptyList(),
    val title: String = "",
    val templates: List<AdminTemplate> = emptyList(),
    val report: String = "",
    override val revision: Int = 0,
    override val pending: Int? = null,
    override val message: String? = null,
) : DonorGuiState {
    /**
     * Declared in the body rather than the constructor, so it is always 66 and copy() cannot
     * change it.
     */
    override val screen: Int = 66
}
