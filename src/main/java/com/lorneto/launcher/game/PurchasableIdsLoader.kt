package com.lorneto.launcher.game

import com.lorneto.launcher.core.game.ClientDonateProtocol

/**
 * Reads the purchasable donate item ids from the bundled config/donate-r13-availability.json
 * asset. Returns an empty set when the asset cannot be read or parsed.
 */
internal fun loadPurchasableIds(context: GameActivity): Set<Int> =
    runCatching {
        // Any open, read or parse error yields an empty set rather than throwing.
        context.assets.open("config/donate-r13-availability.json")
            .bufferedReader()
            .use { ClientDonateProtocol.purchaseAvailability(it.readText()) }
    }.getOrElse { emptySet() }
