/*
 * Decides whether the installed client is ready to start, returning a user-facing problem message,
 * or null once every check passes. Checks run on the IO dispatcher and stop at the first problem
 * found. They go in this order: boot file sizes, a readable cache plan that names the required
 * packs, the modpack store's launch problem, and finally each planned cache file. Cancellation is
 * polled through ensureActive callbacks handed to the non-suspending checkers.
 */
package com.lorneto.launcher.core.game

import android.content.Context
import com.lorneto.launcher.data.cache.CachePlan
import com.lorneto.launcher.data.cache.CdnUnavailableFiles
import com.lorneto.launcher.data.modpacks.ModpackStore
import com.lorneto.launcher.data.storage.GameStorageManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class GameFilesChecker(
    private val storage: GameStorageManager,
    private val bundledHash: () -> String? = { null }
) {
    companion object {
        /**
         * The lambda reopens config/hash.json from app assets on every call; a missing asset
         * throws, which the runCatching in inspectCriticalFiles swallows.
         */
        fun create(context: Context, storage: GameStorageManager): GameFilesChecker {
            val assets = context.applicationContext.assets
            return GameFilesChecker(
                storage = storage,
                bundledHash = {
                    assets.open("config/hash.json").bufferedReader(Charsets.UTF_8).use {
                        it.readText()
                    }
                }
            )
        }

        /**
         * Null means the plan is usable; required paths must match relativePath entries exactly,
         * so a plan lacking either pack is rejected.
         */
        fun planProblem(plan: CachePlan): String? = when {
            plan.entries.isEmpty() -> "Список кэша пуст."
            plan.entries.map { it.relativePath }
                .containsAll(Client1621Contract.requiredPaths).not() ->
                "hash.json не содержит обязательные пакеты common.bpc и gui.bpc."

            else -> null
        }
    }

    // Full check that also verifies pack hashes, so it is slower than preflightCache.
    suspend fun checkInstalledCache(): String? = inspectInstalledFiles(verifyPackHashes = true)

    /** Launch preflight that skips pack hash verification. */
    suspend fun preflightCache(): String? = inspectInstalledFiles(verifyPackHashes = false)

    private suspend fun inspectInstalledFiles(verifyPackHashes: Boolean): String? =
        withContext(Dispatchers.IO) {
            inspectCriticalFiles()?.let { return@withContext it }
            // An unreadable or undecodable plan file is reported as not yet prepared instead of
            // throwing.
            val plan = runCatching {
                CachePlan.decode(storage.readAtomic(storage.cachePlanFile))
            }.getOrNull() ?: return@withContext "Список кэша ещё не подготовлен. Дождитесь проверки во вкладке «Загрузки»."
            planProblem(plan)?.let { return@withContext it }
            val packStore = storage.modpackStore()
            // Captured once so the plain lambdas below can check cancellation of this coroutine.
            val coroutineContext = currentCoroutineContext()
            (packStore.launchProblem(
                storage.modpackEnvironment(),
                verifyPackHashes
            ) { coroutineContext.ensureActive() })?.let { return@withContext it }
            // Fetched once and reused for every baseFile lookup during the inspection.
            val registry = packStore.registry()
            return@withContext ClientCacheFiles.inspect(
                storage.clientDirectory,
                plan,
                CdnUnavailableFiles.decode(
                    runCatching { storage.readAtomic(storage.downloadReportFile) }.getOrNull(),
                    runCatching { storage.readAtomic(storage.sessionFile) }.getOrNull()
                ),
                { packStore.baseFile(it, registry) },
                { path, revision, file ->
                    storage.cacheReceipts().matches(
                        path,
                        revision,
                        file,
                        verifyPackHashes
                    ) { coroutineContext.ensureActive() }
                },
                { coroutineContext.ensureActive() }
            )
        }

    /** Checks boot files against sizes from the bundled hash, the cache manifest and the cache plan. */
    private suspend fun inspectCriticalFiles(): String? = withContext(Dispatchers.IO) {
        storage.ensureDirectories()
        val coroutineContext = currentCoroutineContext()
        // Insertion-ordered and filled in source order, so a later source overwrites an earlier
        // size for the same path: plan beats manifest, manifest beats bundled hash.
        val expected = linkedMapOf<String, Long>()
        listOf<() -> String?>(
            bundledHash,
            { runCatching { storage.readAtomic(storage.cacheManifestFile) }.getOrNull() },
            { runCatching { storage.readAtomic(storage.cachePlanFile) }.getOrNull() }
        ).forEach { source ->
            coroutineContext.ensureActive()
            // A source that fails to read or parse adds nothing and the loop moves on.
            runCatching { source()?.let(ClientBootFiles::expectedSizes) }
                .getOrNull()
                ?.let(expected::putAll)
        }
        ClientBootFiles.inspect(storage.clientFilesDirectory, expected) {
            coroutineContext.ensureActive()
        }
    }
}
