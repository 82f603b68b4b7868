/*
 * Defines the closed set of market actions as data classes, so a `when` over MarketAction can
 * cover every case without an else branch.
 */
package com.lorneto.launcher.core.game

sealed interface MarketAction {
    data class Tab(val tab: MarketTab) : MarketAction
    data class Page(val page: Int) : MarketAction
    data class Search(val text: String) : MarketAction
    data class Sort(val order: Int) : MarketAction
    /**
     * Select pairs a product id with the MarketMode it applies to.
     */
    data class Select(val id: Int, val mode: MarketMode) : MarketAction
    data class Like(val id: Int) : MarketAction
    data class Withdraw(val id: Int) : MarketAction
    data class Submit(val amount: Int, val price: Int) : MarketAction
}
