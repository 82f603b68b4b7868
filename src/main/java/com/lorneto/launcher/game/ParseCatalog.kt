/*
 * Decodes catalog text through ClientInventoryProtocol into definitions keyed by integer, with no
 * added handling.
 */
package com.lorneto.launcher.game

import com.lorneto.launcher.core.game.ClientInventoryProtocol
import com.lorneto.launcher.core.game.InventoryDefinition

internal fun parseCatalog(text: String): Map<Int, InventoryDefinition> = ClientInventoryProtocol.catalog(text)
