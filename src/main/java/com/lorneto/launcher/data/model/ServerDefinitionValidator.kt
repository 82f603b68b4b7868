/*
 * Accepts a server definition only if key and name are non-blank, port is 1 to 65535, the player
 * limit is 0 to 65535, and the host passes the checks below.
 */
package com.lorneto.launcher.data.model

object ServerDefinitionValidator {
    fun isValid(server: ServerDefinition): Boolean {
        return server.key.isNotBlank() &&
            server.name.isNotBlank() &&
            validHost(server.host) &&
            server.port in 1..65535 &&
            server.maxPlayers in 0..65535
    }

    private fun validHost(host: String): Boolean {
        if (host.isEmpty() || host.length > 253 || host != host.trim()) {
            return false
        }
        if (host.all { it.isDigit() || it == '.' }) {
            val parts = host.split('.')
            return parts.size == 4 && parts.all { part ->
                part.toIntOrNull()?.let { it in 0..255 } == true
            }
        }
        // Each label must be 1 to 63 characters, so a trailing dot fails.
        return host.split('.').all { label ->
            label.matches(Regex("[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?"))
        }
    }
}
