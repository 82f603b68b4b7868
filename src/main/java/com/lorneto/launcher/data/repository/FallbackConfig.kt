package com.lorneto.launcher.data.repository

import com.lorneto.launcher.core.config.ServerConfig
import com.lorneto.launcher.data.model.ConfigBundle
import com.lorneto.launcher.data.model.NewsItem
import com.lorneto.launcher.data.model.ServerDefinition

/**
 * The built-in configuration used when neither the CDN nor the bundled assets give a usable one.
 */
object FallbackConfig {
    val servers: List<ServerDefinition> =
        listOf(ServerDefinition("default", ServerConfig.NAME, ServerConfig.HOST, ServerConfig.PORT, ServerConfig.MAX_PLAYERS))

    val news: List<NewsItem> = emptyList()

    val bundle = ConfigBundle(servers = servers, news = news)
}
