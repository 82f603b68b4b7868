package com.lorneto.launcher.game

import com.lorneto.launcher.core.game.ClientDonateProtocol
import com.lorneto.launcher.core.game.DonateCarColor

/**
 * Parses the donate car colour list from [colors].
 */
internal fun carColorsFor(colors: String): List<DonateCarColor> =
    ClientDonateProtocol.carColors(colors)
