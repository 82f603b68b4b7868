/*
 * Fixed CDN URLs for the launcher. Each JSON endpoint is formed at compile time by appending a
 * file name to CLIENT_BASE.
 */
package com.lorneto.launcher.core.config

/**
 * Адреса CDN лаунчера.
 */
object CdnEndpoints {
    const val CLIENT_BASE = "https://cdn.gamecdn.example/client/"
    const val LAUNCHER = "${CLIENT_BASE}launcher.json"
    const val MANIFEST = "${CLIENT_BASE}manifest.json"
    const val NEWS = "${CLIENT_BASE}News.json"
    /**
     * Differs from NEWS only in the letter case of the file name.
     */
    const val LEGACY_NEWS = "${CLIENT_BASE}news.json"
    const val SERVERS = "${CLIENT_BASE}servers.json"
    const val SBORKA = "${CLIENT_BASE}sborka.json"
    /**
     * Host root, one level above CLIENT_BASE.
     */
    const val CACHE_BASE = "https://cdn.gamecdn.example/"
}
