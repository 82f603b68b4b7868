/*
 * Loads the launcher manifest from one asset on Dispatchers.IO and returns a default
 * LauncherManifest whenever reading or parsing fails.
 */
package com.lorneto.launcher.data.repository

import android.content.Context
import com.lorneto.launcher.data.config.JsonConfigParser
import com.lorneto.launcher.data.model.LauncherManifest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LocalManifestSource(
    context: Context,
    private val parser: JsonConfigParser = JsonConfigParser()
) : ManifestRepository {
    private val assets = context.applicationContext.assets

    override suspend fun loadManifest(): LauncherManifest =
        withContext(Dispatchers.IO) {
            try {
                val manifestText = assets.open("config/manifest.json")
                    .bufferedReader()
                    .use { it.readText() }
                // A null parse result gets the same default as a read failure.
                parser.parseManifestOrNull(manifestText) ?: LauncherManifest()
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                LauncherManifest()
            }
        }
}
