/*
 * Fetches the server's status and sets the tab's maximum player count from it.
 */
package com.lorneto.launcher.game

import com.lorneto.launcher.core.game.ClientTabProtocol
import com.lorneto.launcher.data.model.ServerConnection
import com.lorneto.launcher.data.model.ServerDefinition

internal suspend fun GameActivity.updateTabState(server: ServerDefinition, generation: Int) {
    val status = tabStatusRepository.fetchStatus(server)
    // Drops the result if a newer update began during the fetch or the server is not online.
    if (generation != tabGeneration || status.connection != ServerConnection.ONLINE) return
    tabState.value = tabState.value?.copy(maxPlayers = ClientTabProtocol.serverSlots(status.maxPlayers))
}
