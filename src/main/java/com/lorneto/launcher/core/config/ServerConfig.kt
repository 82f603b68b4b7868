/*
 * Compile-time constants for one game server: address, display details and query timing in
 * milliseconds.
 */
package com.lorneto.launcher.core.config

object ServerConfig {
    const val HOST = "203.0.113.10"
    const val PORT = 1521
    const val NAME = "Sample Server"
    const val PROTOCOL = "SA:MP 0.3.7"
    const val MAX_PLAYERS = 0
    const val QUERY_TIMEOUT_MS = 2500
    const val REFRESH_INTERVAL_MS = 30_000L
}
