/*
 * Finds the inventory catalog by trying the cache file, then two files under the client files
 * directory, then the bundled asset, and returns the first that decodes, or null when every source
 * fails.
 */
package com.lorneto.launcher.game

import com.lorneto.launcher.core.game.ClientInventoryProtocol
import com.lorneto.launcher.core.game.InventoryDefinition
import com.lorneto.launcher.data.storage.GameStorageManager

import java.io.File

internal fun loadLocalCatalog(activity: GameActivity, cache: File): Map<Int, InventoryDefinition>? {
    val clientFiles = GameStorageManager(activity).clientFilesDirectory
    val direct = listOf(
        cache,
        File(clientFiles, "jsons/inventory-items.json"),
        File(clientFiles, "jsons/inventory.json")
    )
    for (candidate in direct) {
        val decoded = runCatching {
            // Files larger than 8 MiB are skipped
            if (candidate.isFile && candidate.length() <= 8388608L) {
                ClientInventoryProtocol.catalog(candidate.readText())
            } else {
                null
            }
        }.getOrNull()
        // A read or parse exception counts as a miss and moves on to the next file, but any
        // decoded map ends the search, even an empty one.
        if (decoded != null) return decoded
    }
    // Fall back to the catalog bundled in the app assets
    return runCatching {
        activity.assets.open("config/inventory-items.json").bufferedReader(Charsets.UTF_8)
            .use { parseCatalog(it.readText()) }
    }.getOrNull()
}
