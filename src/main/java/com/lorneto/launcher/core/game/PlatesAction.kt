/*
 * Closed set of requests: pick a country id, edit plate and region, buy, or generate.
 */
package com.lorneto.launcher.core.game

internal sealed interface PlatesAction {
    data class Country(val id: Int) : PlatesAction
    data class Edit(val plate: String, val region: String) : PlatesAction
    data object Buy : PlatesAction
    data object Generate : PlatesAction
}
