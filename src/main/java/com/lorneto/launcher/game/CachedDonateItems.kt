package com.lorneto.launcher.game

import com.lorneto.launcher.core.game.DonateItem

import java.io.File

/**
 * Reads the donate catalogue from [cache] (at most 2 MiB). When the cache is missing,
 * too large or cannot be parsed, the bundled config/donate-items.json asset is used.
 */
internal fun loadCachedDonateItems(cache: File, available: Set<Int>, context: GameActivity): List<DonateItem>? =
    runCatching {
        // The limit is 2,097,152 bytes; a null or failed parse falls back to the asset.
        cache.takeIf { it.isFile && it.length() <= 2 * 1024 * 1024 }?.readText()?.let { donateItemsFrom(it, available) }
    }.getOrNull()
        ?: runCatching {
            // Null when the asset also fails.
            context.assets.open("config/donate-items.json").bufferedReader().use { donateItemsFrom(it.readText(), available) }
        }.getOrNull()
