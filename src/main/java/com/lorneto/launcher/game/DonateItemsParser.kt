package com.lorneto.launcher.game

import com.lorneto.launcher.core.game.ClientDonateProtocol
import com.lorneto.launcher.core.game.DonateItem

/**
 * Parses the donate catalogue [text], marking items by the [purchasable] ids.
 */
internal fun donateItemsFrom(text: String, purchasable: Set<Int>): List<DonateItem>? =
    ClientDonateProtocol.catalog(text, purchasable)
