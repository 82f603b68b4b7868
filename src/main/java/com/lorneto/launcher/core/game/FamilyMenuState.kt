/*
 * Holds one immutable snapshot of the family menu as a data class implementing DonorGuiState. Only
 * name, leader, tokens, coins, nickname and playerId must be passed; every other field has a
 * default, so a fresh state starts on FamilyPage.HOME with nothing loaded.
 */
package com.lorneto.launcher.core.game

/**
 * Because screen is declared in the body, copy, equals, hashCode and toString leave it out, and
 * every instance reports ClientFamilyProtocol.SCREEN.
 */
data class FamilyMenuState(
    val name: String,
    val leader: Boolean,
    val tokens: Int?,
    val coins: Int?,
    val nickname: String,
    val playerId: Int?,
    val page: FamilyPage = FamilyPage.HOME,
    val loaded: Set<FamilyPage> = emptySet(),
    val overview: Map<String, String> = emptyMap(),
    val members: List<FamilyMember> = emptyList(),
    val cars: List<FamilyCar> = emptyList(),
    val ranks: List<String> = emptyList(),
    val notices: List<FamilyNotice> = emptyList(),
    val rating: List<FamilyRating> = emptyList(),
    val member: FamilyMemberInfo? = null,
    val car: FamilyCarInfo? = null,
    val request: FamilyAction? = null,
    override val revision: Int = 0,
    override val pending: Int? = null,
    override val message: String? = null,
    val colorId: Int? = null,
    val tokenQuote: FamilyTokenQuote? = null,

    val bcBalance: Int? = null,
    val financialUnknown: Boolean = false,
    val permissionProtocol: Boolean = false,
    val permissions: List<Int> = emptyList(),
    val myRank: Int? = null,
    val canLeave: Boolean = false,

    val upgradeLevels: List<Int> = emptyList(),
    val warehouseMoney: Int? = null,
    val refresh: FamilyAction? = null,
    val unreadNotices: Int = 0,
    val inTop: Boolean = false
) : DonorGuiState {
    // Screen id of the family menu
    override val screen: Int = ClientFamilyProtocol.SCREEN
}
