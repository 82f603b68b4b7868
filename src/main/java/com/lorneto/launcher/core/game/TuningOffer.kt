/*
 * Bundles one tuning part with the title, group, price and icon shown for it.
 */
package com.lorneto.launcher.core.game

data class TuningOffer(val part: TuningPart, val title: String, val group: String, val price: Int, val icon: String)
