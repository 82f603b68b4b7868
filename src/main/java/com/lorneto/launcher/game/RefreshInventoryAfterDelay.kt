/*
 * Eight seconds after an inventory operation, if no newer operation has started and the state
 * still needs a snapshot, replaces its message with a prompt to refresh.
 */
package com.lorneto.launcher.game

import com.lorneto.launcher.core.game.InventoryGuiState
import kotlinx.coroutines.delay

internal suspend fun GameActivity.refreshInventoryAfterDelay(operation: Int) {
    delay(8_000)
    if (operation == inventoryOperation) {
        inventoryState.value?.takeIf(InventoryGuiState::needsSnapshot)?.let { state ->
            inventoryState.value = state.copy(
                message = "Нет полного ответа сервера. Нажмите обновление инвентаря или откройте /inv заново.",
            )
        }
    }
}
