/*
 * Models four rewards-screen requests; Spray, Take and Filter carry an Int id, while Next carries
 * none.
 */
package com.lorneto.launcher.core.game

sealed interface RewardsAction {
    data class Spray(val id: Int) : RewardsAction

    data object Next : RewardsAction

    /** Take the item with [id]. */
    data class Take(val id: Int) : RewardsAction

    data class Filter(val id: Int) : RewardsAction
}
