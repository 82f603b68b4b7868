/*
 * Holds one query snapshot, which starts as CHECKING with zero players and a null key, ping, check
 * time and failure.
 */
package com.lorneto.launcher.data.model

data class ServerStatus(
    val serverKey: String? = null,
    val connection: ServerConnection = ServerConnection.CHECKING,
    val players: Int = 0,
    val maxPlayers: Int = 0,
    val hostname: String = "",
    val pingMs: Long? = null,
    val lastCheckedAt: Long? = null,
    val failure: QueryFailure? = null,
)
