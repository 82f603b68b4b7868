/*
 * Models family-related actions as a closed set of variants, each holding only the values that
 * action needs. Being sealed, it lets a when cover every variant without an else, so a new variant
 * breaks each exhaustive when until handled.
 */
package com.lorneto.launcher.core.game

sealed interface FamilyAction {
    /**
     * Payload-free actions are data objects, so equality and toString behave like the data
     * classes.
     */
    data object Logs : FamilyAction
    data class Storage(val safe: Boolean) : FamilyAction
    data class Navigate(val page: FamilyPage) : FamilyAction
    data class Car(val id: Int) : FamilyAction
    data class Color(val id: Int) : FamilyAction
    data class DeleteNotice(val id: Int) : FamilyAction
    data class Member(val name: String) : FamilyAction
    data class CarOperation(val id: Int, val operation: Int) : FamilyAction
    data class BuyTokens(val quote: FamilyTokenQuote) : FamilyAction
    data class Permission(val column: Int, val minRank: Int) : FamilyAction
    data class Upgrade(val id: Int) : FamilyAction
    data class QuoteTokens(val count: Int) : FamilyAction
    data object Leave : FamilyAction
    data class MemberOperation(val name: String, val operation: FamilyMemberOperation) : FamilyAction
    data class Publish(val text: String) : FamilyAction
    data class RenameRank(val rank: Int, val name: String) : FamilyAction
    data class ShopBuy(val id: Int) : FamilyAction
}
