/*
 * Lists the three server connection states: CHECKING, ONLINE and OFFLINE.
 */
package com.lorneto.launcher.data.model

enum class ServerConnection {
    CHECKING,
    ONLINE,
    OFFLINE
}
