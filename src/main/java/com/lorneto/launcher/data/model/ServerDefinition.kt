/*
 * Describes one server entry, with its connection target, display fields and flags; optional
 * fields default to empty, zero or false, and the entry is enabled unless set otherwise.
 */
package com.lorneto.launcher.data.model

data class ServerDefinition(
    val key: String,
    val name: String,
    val host: String,
    val port: Int,
    val maxPlayers: Int = 0,
    val description: String = "",
    val enabled: Boolean = true,
    val color: String = "",
    val x2: Boolean = false,
    val firstname: String = "",
    val secondname: String = "",
) {
    val address: String
        get() = "$host:$port"
}
