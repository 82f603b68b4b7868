package com.lorneto.launcher.data.repository

import com.lorneto.launcher.data.model.LauncherManifest
import java.util.concurrent.CancellationException

/**
 * Reads the manifest from primary; when that fails, from fallback. sourceDescription names the
 * source of the last manifest read.
 */
class FallbackManifestRepository(
    private val primary: ManifestRepository,
    private val fallback: ManifestRepository,
) : ManifestRepository {
    @Volatile
    override var sourceDescription: String = fallback.sourceDescription
        private set

    override suspend fun loadManifest(): LauncherManifest = try {
        primary.loadManifest().also { sourceDescription = primary.sourceDescription }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        fallback.loadManifest().also { sourceDescription = fallback.sourceDescription }
    }
}
