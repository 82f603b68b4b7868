/*
 * Immutable donation screen state with balances, per-item discounts and request status, and price
 * methods that apply an item's discount and, for cars, its color.
 */
package com.lorneto.launcher.core.game

data class DonateGuiState(
    val rubles: Int,
    val coins: Int,
    val sales: Map<Int, Int> = emptyMap(),
    val limits: Map<Int, Int> = emptyMap(),
    val pending: Boolean = false,
    val message: String? = null,
    val revision: Int = 0,
    val category: Int? = null,
    val requestId: Int? = null,
    val outcomeUnknown: Boolean = false,
    val lastReceiptId: Int? = null,
    val restoredRequest: Boolean = false,
    val receipt: DonateReceipt? = null,
    val giftSeconds: Int? = null,
    val promotionSeconds: Map<Int, Int> = emptyMap(),
    val depositNickname: String = "",
    val depositEmail: String = "",
    val depositServer: Int? = null,
    val resultRequiredCoins: Int? = null,
) {
    /**
     * Discount percent comes from sales by item id (0 if absent), and integer division truncates.
     * Example: base 250 with sale 30 gives 250*70/100 = 175.
     */
    fun price(item: DonateItem): Int =
        (item.basePrice.toLong() * (100 - (sales[item.id] ?: 0)) / 100).toInt()

    fun price(item: DonateItem, color: DonateCarColor?): Int {
        val base = price(item)
        if (!item.car || color == null || color.standard) return base
        // A non-standard car color adds 1% of the discounted price plus 5, capped at
        // Int.MAX_VALUE. Example: 175 becomes 181.
        return (base.toLong() + base / 100 + 5).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
    }
}
