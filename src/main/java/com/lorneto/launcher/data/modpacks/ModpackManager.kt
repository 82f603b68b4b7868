/*
 * Keeps the modpack screen state in one StateFlow and drives catalog loading plus install, restore
 * and recovery jobs run by WorkManager. Catalog refreshes are serialized by catalogMutex; the last
 * good catalog body is cached on disk with its URL and shown while fetching or after a failure.
 * Operations are serialized by mutex and go through enqueueLocked, which saves the request id
 * under "job" and publishes it in jobId. bind follows jobId with observeWork so worker progress
 * flows back into the state, and reload re-reads the installed registry after refreshes and work
 * updates.
 */
package com.lorneto.launcher.data.modpacks

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.lorneto.launcher.data.config.PublicJsonUrl
import com.lorneto.launcher.data.remote.HttpsJsonSource
import com.lorneto.launcher.data.storage.GameStorageManager
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

private const val DEFAULT_CATALOG = "https://cdn.launcher.example/client/sborka.json"

/**
 * readCatalog can be replaced so catalog fetching can be swapped out; the file manifest in install
 * is always read through HttpsJsonSource directly.
 */
class ModpackManager(
    context: Context,
    internal val storage: GameStorageManager,
    private val readCatalog: suspend (String) -> String = HttpsJsonSource::read
) {
    private val app = context.applicationContext
    private val preferences = app.getSharedPreferences("yankyzz-modpacks", Context.MODE_PRIVATE)
    internal val work = WorkManager.getInstance(app)
    /**
     * Serializes install and enqueue so two operations cannot both pass the busy and
     * unfinished-work checks at once.
     */
    private val mutex = Mutex()
    /**
     * Serializes refresh, so a fetch, its cache write and its state update finish before the next
     * refresh starts.
     */
    private val catalogMutex = Mutex()
    /**
     * Restored from preferences so a job queued before a restart is followed again; an empty
     * string means no job is being followed.
     */
    internal val jobId = MutableStateFlow(preferences.getString("job", "").orEmpty())
    internal val mutable = MutableStateFlow(
        ModpackUiState(
            catalogUrl = savedCatalog() ?: DEFAULT_CATALOG,
            recoveryRequired = storage.modpackStore().recoveryRequired
        )
    )
    val state: StateFlow<ModpackUiState> = mutable.asStateFlow()
    private val catalogCache = File(storage.modpacksDirectory, "catalog-cache.json")
    /**
     * Fallback catalog used by resetCatalog; useConfiguredDefault can change it at runtime from
     * another thread, hence volatile.
     */
    @Volatile private var configuredDefault = DEFAULT_CATALOG
    /**
     * Set only while install is downloading and checking the manifest, so cancel can stop that
     * phase before any work exists.
     */
    @Volatile private var preparationJob: Job? = null
    private var observer: Job? = null

    /**
     * Idempotent while the observer is still active. The first coroutine loads the state and then
     * follows jobId; collectLatest cancels the observation of the old id whenever a new id is
     * published.
     */
    fun bind(scope: CoroutineScope) {
        if (observer?.isActive == true) return
        observer = scope.launch(Dispatchers.IO) {
            reload()
            // Follows the queued work and refreshes the installed state once it finishes.
            jobId.collectLatest { id -> observeWork(id) }
        }
        scope.launch(Dispatchers.IO) {
            // Starts recovery only when the store asks for it and no unfinished unique work
            // exists, so a running job is never doubled.
            if (storage.modpackStore().recoveryRequired && !hasWork()) enqueue("recover")
        }
    }

    private suspend fun hasWork(): Boolean =
        work.getWorkInfosForUniqueWorkFlow("yankyzz-modpacks").first().any { !it.state.isFinished }

    suspend fun configureCatalog(url: String) = withContext(Dispatchers.IO) {
        val canonical = catalogUrl(url)
        // Uses commit rather than apply so a failed write raises an error before the UI switches
        // to the new URL.
        require(preferences.edit().putString("catalog", canonical).commit()) { "Не удалось сохранить адрес каталога" }
        selectCatalog(canonical)
        refresh(canonical)
    }

    suspend fun resetCatalog() = withContext(Dispatchers.IO) {
        require(preferences.edit().remove("catalog").commit()) { "Не удалось восстановить адрес каталога" }
        selectCatalog(configuredDefault)
        refresh(configuredDefault)
    }

    fun useConfiguredDefault(url: String) {
        // Invalid URLs are ignored silently. The new default only replaces the shown catalog when
        // the user has no valid saved one.
        val next = runCatching { catalogUrl(url) }.getOrNull() ?: return
        configuredDefault = next
        if (savedCatalog() == null) selectCatalog(next)
    }

    /**
     * Both the trimmed input and the canonical form must be HTTPS and at most 2 048 characters.
     * For example, a 3 000-character link fails the first check before PublicJsonUrl.direct runs.
     */
    private fun catalogUrl(value: String): String {
        require(value.trim().length <= 2_048 && ModpackCatalogParser.isHttps(value.trim())) { "Укажите HTTPS-ссылку на sborka.json" }
        val canonical = PublicJsonUrl.direct(value)
        require(canonical.length <= 2_048 && ModpackCatalogParser.isHttps(canonical)) { "Укажите HTTPS-ссылку на sborka.json" }
        return canonical
    }

    /**
     * A saved value that no longer validates counts as absent, so the default catalog is used
     * instead.
     */
    private fun savedCatalog(): String? =
        preferences.getString("catalog", null)?.let { runCatching { catalogUrl(it) }.getOrNull() }

    private fun selectCatalog(url: String) {
        mutable.update {
            // Re-selecting the current URL keeps the shown packs. A different URL clears packs,
            // error and flags so nothing from the old catalog stays visible.
            if (it.catalogUrl == url) it else it.copy(
                packs = emptyList(),
                catalogUrl = url,
                catalogError = null,
                refreshing = false,
                cached = false
            )
        }
    }

    /**
     * The cache holds one catalog as {url, body}. It is used only when the stored URL
     * canonicalizes to the requested one; a missing file or a bad entry gives null.
     */
    private fun cachedCatalog(url: String): List<ModpackSpec>? = runCatching {
        val source = JSONObject(storage.readAtomic(catalogCache))
        require(catalogUrl(source.getString("url")) == url)
        ModpackCatalogParser.parse(source.getString("body"))
    }.getOrNull()

    private fun finishRefresh(url: String) {
        // If the user has switched catalogs meanwhile, selectCatalog has already reset refreshing
        // for the new URL, so this must not touch it.
        if (url != state.value.catalogUrl) return
        mutable.update {
            it.copy(refreshing = false)
        }
    }

    suspend fun refresh(url: String = state.value.catalogUrl) = withContext(Dispatchers.IO) {
        catalogMutex.withLock {
            // A refresh queued for a catalog that is no longer selected does nothing.
            if (url != state.value.catalogUrl) return@withLock
            val cached = cachedCatalog(url)
            // Shows the cached copy at once, or keeps the current packs, while the network fetch
            // runs.
            mutable.update {
                it.copy(
                    packs = cached ?: it.packs,
                    catalogError = null,
                    refreshing = true,
                    cached = cached != null
                )
            }
            try {
                require(ModpackCatalogParser.isHttps(url))
                val body = readCatalog(url)
                val packs = ModpackCatalogParser.parse(body)
                // Checked again after the network call because the selected catalog may have
                // changed while it was running; returning here still runs the finally block.
                if (url != state.value.catalogUrl) return@withLock
                storage.ensureDirectories()
                // The cache is written only after the body parsed, so it always holds a catalog
                // that can be loaded.
                storage.writeAtomic(catalogCache, JSONObject().put("url", url).put("body", body).toString())
                mutable.update {
                    it.copy(
                        packs = packs,
                        refreshing = false,
                        cached = false
                    )
                }
            } catch (error: CancellationException) {
                // Rethrown so coroutine cancellation is not reported as a catalog error.
                throw error
            } catch (error: Exception) {
                if (url != state.value.catalogUrl) return@withLock
                val fallback = cachedCatalog(url)
                mutable.update {
                    // For example, with no cache file but packs already on screen from an earlier
                    // load, shown is true: the old packs stay, cached becomes true and the message
                    // says a saved copy is shown.
                    val shown = fallback != null || it.packs.isNotEmpty()
                    it.copy(
                        packs = fallback ?: it.packs,
                        cached = shown,
                        catalogError = "Каталог сборок недоступен или некорректен (${error.message?.take(160)}). " +
                            if (shown) "Показана сохранённая копия."
                            else "Укажите ссылку на sborka.json и нажмите «Обновить»."
                    )
                }
            } finally {
                finishRefresh(url)
            }
            // Skipped when the selection changed midway, because return@withLock leaves the lock
            // before reaching it.
            reload()
        }
    }

    suspend fun install(spec: ModpackSpec) = withContext(Dispatchers.IO) {
        mutex.withLock {
            require(!state.value.busy && !hasWork()) { "Дождитесь завершения текущей операции со сборкой" }
            // Clearing jobId makes observeWork ignore updates from the previous job, which would
            // otherwise overwrite this new operation's state.
            jobId.value = ""
            preparationJob = currentCoroutineContext()[Job]
            mutable.update {
                it.copy(
                    operationId = spec.id,
                    phase = "manifest",
                    bytes = 0,
                    total = 0,
                    completed = 0,
                    count = 0,
                    error = null
                )
            }
            try {
                // A spec without file entries gets them from its manifest, accepted only when its
                // UTF-8 bytes hash to fileManifestSha256.
                val ready = if (spec.files.isEmpty()) {
                    val manifest = HttpsJsonSource.read(spec.fileManifestUrl, ModpackCatalogParser.MAX_BYTES)
                    val hash = ModpackHash.bytes(manifest.toByteArray(Charsets.UTF_8))
                    require(hash == spec.fileManifestSha256) { "SHA-256 файлового манифеста не совпадает" }
                    spec.copy(files = ModpackCatalogParser.fileManifest(manifest))
                } else spec
                val environment = storage.modpackEnvironment()
                val problem = environment.problem(ready)
                if (problem != null) throw IllegalStateException(problem)
                // A cancel that arrives during the checks stops here, before any work is enqueued.
                currentCoroutineContext().ensureActive()
                enqueueLocked("install", ready)
            } catch (error: CancellationException) {
                mutable.update {
                    it.copy(phase = "cancelled")
                }
                throw error
            } catch (error: Exception) {
                mutable.update {
                    it.copy(
                        phase = "error",
                        error = error.message
                    )
                }
                throw error
            } finally {
                // Cleared in every outcome so a later cancel goes to the queued work instead of a
                // finished coroutine.
                preparationJob = null
            }
        }
    }

    suspend fun restore() = enqueue("restore")
    suspend fun recover() = enqueue("recover")

    suspend fun cancel() {
        // File replacement phases cannot be interrupted. Otherwise the preparation coroutine is
        // cancelled first; failing that, the queued job. An empty or malformed jobId cancels
        // nothing.
        require(state.value.phase !in setOf("applying", "recovering")) { "Дождитесь завершения замены файлов" }
        preparationJob?.let {
            it.cancel()
            return
        }
        runCatching { UUID.fromString(jobId.value) }.getOrNull()?.let { work.cancelWorkById(it) }
    }

    fun showError(error: Exception) {
        mutable.update { it.copy(error = error.message ?: "Операция не выполнена.") }
    }

    fun dismissError() {
        mutable.update { it.copy(error = null) }
    }

    /**
     * A failure to read the environment leaves it null. A failure to read the registry is treated
     * as damaged state and marks recovery as required.
     */
    suspend fun reload() = withContext(Dispatchers.IO) {
        val store = storage.modpackStore()
        try {
            val installed = store.registry()
            val environment = runCatching { storage.modpackEnvironment() }.getOrNull()
            mutable.update { it.copy(registry = installed, environment = environment, recoveryRequired = store.recoveryRequired) }
        } catch (error: Exception) {
            mutable.update { current ->
                current.copy(
                    error = "Состояние сборки повреждено: ${error.message}",
                    recoveryRequired = true
                )
            }
        }
    }

    internal suspend fun enqueue(action: String, spec: ModpackSpec? = null) = withContext(Dispatchers.IO) {
        mutex.withLock {
            require(!state.value.busy) { "Дождитесь завершения текущей операции со сборкой" }
            try {
                enqueueLocked(action, spec)
            } catch (error: Exception) {
                mutable.update { it.copy(phase = "error", error = error.message) }
                throw error
            }
        }
    }

    /**
     * The caller must hold mutex. The unfinished-work check is repeated here because install and
     * enqueue reach this point by different paths.
     */
    private suspend fun enqueueLocked(action: String, spec: ModpackSpec? = null) {
        require(!hasWork()) { "Дождитесь завершения текущей операции со сборкой" }
        currentCoroutineContext().ensureActive()
        storage.ensureDirectories()
        jobId.value = ""
        val request = OneTimeWorkRequestBuilder<ModpackWorker>()
            .setInputData(workDataOf("action" to action))
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
            .build()
        // The spec is stored under the request's own id, so each job has its own input file next
        // to the catalog cache.
        spec?.let { checked ->
            val file = File(storage.modpacksDirectory, "${request.id}.json")
            storage.writeAtomic(file, checked.encode().toString())
        }
        // The id is saved before enqueueing so a job started just before the process dies can
        // still be found after a restart.
        require(preferences.edit().putString("job", request.id.toString()).commit()) { "Не удалось сохранить задачу установки" }
        mutable.update {
            it.copy(
                operationId = spec?.id.orEmpty(),
                phase = "queued",
                bytes = 0,
                total = spec?.archiveSize ?: 0L,
                completed = 0,
                count = spec?.files?.size ?: 0,
                error = null
            )
        }
        currentCoroutineContext().ensureActive()
        try {
            // KEEP leaves existing unfinished unique work in place instead of replacing it. get()
            // blocks this IO thread until WorkManager has recorded the request.
            work.enqueueUniqueWork(
                "yankyzz-modpacks",
                ExistingWorkPolicy.KEEP,
                request
            ).result.get()
            // Publishing the id only now starts observeWork on a request that already exists.
            jobId.value = request.id.toString()
            currentCoroutineContext().ensureActive()
        } catch (error: CancellationException) {
            // If cancellation hits during or just after enqueueing, the request is cancelled. Its
            // id is still published so the observer reports the cancelled state instead of a stale
            // "queued".
            work.cancelWorkById(request.id).result.get()
            jobId.value = request.id.toString()
            throw error
        }
    }

}
