/*
 * Declares a suspend status lookup; callers may omit the server and query a default definition
 * built with ServerConfig.PORT.
 */
package com.lorneto.launcher.data.repository

import com.lorneto.launcher.core.config.ServerConfig
import com.lorneto.launcher.data.model.ServerDefinition
import com.lorneto.launcher.data.model.ServerStatus

interface ServerStatusRepository {
  suspend fun fetchStatus(server: ServerDefinition = ServerDefinition("default", "Demo Server", "203.0.113.10", ServerConfig.PORT, 500)): ServerStatus
}
