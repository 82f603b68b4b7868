/*
 * Reads a catalog JSON from app-private files and parses it for one host and port; any failure
 * yields an empty catalog.
 */
package com.lorneto.launcher.data.local

import android.content.Context
import com.lorneto.launcher.core.game.Donor106ClientCatalog
import java.io.File

object Donor106CatalogStore {
    fun read(context: Context, host: String, port: Int): Donor106ClientCatalog {
        return runCatching {
            val file = File(context.filesDir, CATALOG_PATH)
            // Empty files and files above 256 KiB are rejected before any text is read.
            if (!file.isFile || file.length() !in 1L..MAX_CATALOG_BYTES) return@runCatching Donor106ClientCatalog()
            Donor106ClientCatalog.parse(file.readText(Charsets.UTF_8), host, port)
        }.getOrElse { Donor106ClientCatalog() }
    }

    private const val CATALOG_PATH = "donor106/client-catalog.json"
    private const val MAX_CATALOG_BYTES = 256L * 1024L
}
