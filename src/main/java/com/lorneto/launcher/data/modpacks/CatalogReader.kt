package com.lorneto.launcher.data.modpacks

import com.lorneto.launcher.data.remote.HttpsJsonSource

// Reads the catalog JSON, capped at 2 MiB.
internal suspend fun readCatalog(url: String): String =
    HttpsJsonSource.read(url, ModpackCatalogParser.MAX_BYTES)
