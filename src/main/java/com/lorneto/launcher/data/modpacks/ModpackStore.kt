/*
 * Installs a modpack's prepared payload files into the client directory and restores the client's
 * own files later, using a journal so an interrupted change can be rolled back or finished. A
 * registry JSON holds the active activation, the installed list, a suspended spec and a warning.
 * Files the pack overwrites are snapshotted under originals/<key>. Each public change first calls
 * recover(), then runs transaction(), which backs up the affected client files, writes a PREPARED
 * journal, applies the change, writes the new registry, marks the journal COMMITTED and calls
 * recover() again to finish. Every file write goes through atomic(), which writes a temp file,
 * syncs it and renames it into place.
 */
package com.lorneto.launcher.data.modpacks

import java.io.File
import java.io.FileOutputStream
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.util.Comparator
import java.util.UUID
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

/**
 * The hooks let a caller replace the free-space check, the directory fsync and the fault probe,
 * which is called with a step label at each durable step. The default hasSpace asks for 8 MiB more
 * than the requested amount.
 */
internal class ModpackStore(
    val clientRoot: File,
    val root: File,
    private val hasSpace: (Long) -> Boolean = { root.usableSpace >= 8L * 1024 * 1024 + it },
    private val syncDirectory: (File) -> Unit = { directory ->
        FileChannel.open(directory.toPath(), StandardOpenOption.READ).use { it.force(true) }
    },
    private val fault: (String) -> Unit = {},
) {
    val registryFile = File(root, "registry.json")
    val journalFile = File(root, "journal.json")

    fun payload(spec: ModpackSpec) = File(root, "packs/${spec.archiveSha256}/payload")
    fun part(spec: ModpackSpec) = File(root, "downloads/${spec.archiveSha256}.part")

    // A journal only exists while a transaction is open or unfinished, so its presence alone means
    // recover() has work to do.
    val recoveryRequired: Boolean
        get() = journalFile.exists()

    // A missing registry file counts as an empty registry; a malformed one throws from
    // decodeRegistry.
    @Synchronized
    fun registry(): ModpackRegistry = if (registryFile.exists()) {
        decodeRegistry(readJson(registryFile))
    } else {
        ModpackRegistry()
    }

    // While a pack is active, the client copy of one of its paths holds pack content, so the base
    // version is read from the active snapshot instead.
    fun baseFile(path: String, state: ModpackRegistry = registry()): File {
        state.active?.takeIf { active -> active.originals.any { it.path == path } }?.let { active ->
            return ModpackPaths.resolve(File(root, "originals/${active.originalsKey}"), path)
        }
        return ModpackPaths.resolveBase(clientRoot, path)
    }

    // Returns null when launching is fine, otherwise a user-facing message. check runs before each
    // file and is passed into hashing, so a caller can abort by throwing from it.
    fun launchProblem(
        environment: ModpackEnvironment,
        verifyHashes: Boolean = true,
        check: () -> Unit = {},
    ): String? {
        return try {
            if (recoveryRequired) return "Установка сборки прервалась. Дождитесь восстановления в разделе «Сборки»."
            val state = registry()
            val active = state.active ?: return null
            environment.problem(active.spec)?.let { return it }
            active.spec.files.forEach { entry ->
                check()
                val file = ModpackPaths.resolve(clientRoot, entry.path)
                // The size is compared first, so a wrong-sized file is rejected without hashing;
                // verifyHashes=false skips hashing entirely.
                val valid = file.isFile && file.length() == entry.size &&
                    (!verifyHashes || ModpackHash.file(file, check) == entry.sha256)
                if (!valid) {
                    return "Повреждён ресурс сборки ${active.spec.name}. Восстановите её в разделе «Сборки»."
                }
            }
            null
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            "Не удалось прочитать состояние сборки: ${error.message}"
        }
    }

    // Returns false when this exact spec is already active and every client file still matches,
    // and true after a committed install.
    @Synchronized
    fun install(spec: ModpackSpec, environment: ModpackEnvironment): Boolean {
        recover()
        // Encoding and decoding the spec again runs the parser's validation on it, which throws on
        // an invalid spec.
        ModpackCatalogParser.decode(spec.encode())
        // check(false) throws an IllegalStateException that carries the environment's problem
        // text.
        environment.problem(spec)?.let { check(false) { it } }
        // The payload is verified before anything is touched, so a bad download fails with no side
        // effects.
        require(spec.files.all { entry ->
            matches(ModpackPaths.resolve(payload(spec), entry.path), entry.size, entry.sha256)
        }) { "Подготовленные файлы сборки не прошли проверку" }

        val old = registry()
        if (old.active?.spec == spec && spec.files.all { entry ->
                matches(ModpackPaths.resolve(clientRoot, entry.path), entry.size, entry.sha256)
            }
        ) return false

        val newKey = UUID.randomUUID().toString()
        val newOriginals = File(root, "originals/$newKey")
        // Originals are resolved against the old state, so switching from pack A to pack B
        // snapshots the true base files from A's snapshot, not A's content.
        val originals = spec.files.map { entry -> describe(entry.path, baseFile(entry.path, old)) }
        val active = ModpackActivation(spec, newKey, originals)
        val next = ModpackRegistry(
            active = active,
            installed = (old.installed.filterNot { it.id == spec.id } + spec).takeLast(10),
        )
        // Paths of the old pack are included because files only the old pack provided must be
        // restored or removed too.
        val paths = (old.active?.spec?.files?.map { it.path }.orEmpty() +
            spec.files.map { it.path }).distinct()
        // Space covers undo copies of the current files, the new snapshot, one temp file of the
        // largest size and the reserve. For example 100 MiB current + 60 MiB originals + 40 MiB
        // largest + 32 MiB gives 232 MiB, and the default hasSpace then needs 240 MiB free.
        requireSpace(
            paths,
            originals.sumOf { it.size },
            maxOf(
                spec.files.maxOf { it.size },
                old.active?.originals?.maxOfOrNull { it.size } ?: 0L,
            ),
        )
        try {
            // Each file is hashed again before copying because it was described earlier and could
            // have changed since.
            originals.filter { it.existed }.forEach { entry ->
                val existing = baseFile(entry.path, old)
                require(matches(existing, entry.size, entry.sha256)) {
                    "Оригинал изменился во время подготовки"
                }
                copy(existing, ModpackPaths.resolve(newOriginals, entry.path))
                fault("original:${entry.path}")
            }
            // A commit deletes the old snapshot key and a rollback deletes the new one, so only
            // the snapshot matching the registry survives.
            transaction(
                old,
                next,
                paths,
                listOfNotNull(old.active?.originalsKey),
                listOf(newKey),
            ) {
                // The old pack is undone first, so paths dropped by the new pack return to base
                // content or are deleted.
                restoreFiles(old.active)
                spec.files.forEachIndexed { index, entry ->
                    copy(ModpackPaths.resolve(payload(spec), entry.path), ModpackPaths.resolve(clientRoot, entry.path))
                    fault("apply:$index")
                }
                // This check runs inside apply, so a mismatch throws there and triggers rollback
                // through recover().
                require(spec.files.all { entry ->
                    matches(ModpackPaths.resolve(clientRoot, entry.path), entry.size, entry.sha256)
                })
            }
        } catch (error: Exception) {
            // The new snapshot is deleted here only if no journal is left and the registry does
            // not reference it; when a journal remains, recover() removes it through
            // cleanupOnRollback.
            if (!recoveryRequired &&
                runCatching { registry().active?.originalsKey }.getOrNull() != newKey
            ) newOriginals.deleteRecursively()
            throw error
        }
        return true
    }

    // With suspendForUpdate the active spec is kept as suspended so reapplyAfterBaseUpdate can
    // install it again later.
    @Synchronized
    fun restoreOriginals(suspendForUpdate: Boolean = false) {
        recover()
        val old = registry()
        val active = old.active
        if (active == null) {
            // With nothing active, this just clears a stale suspended spec or warning, unless the
            // call is a suspend.
            if (!suspendForUpdate && (old.suspended != null || old.warning.isNotEmpty())) {
                write(registryFile, old.copy(suspended = null, warning = "").encode())
            }
            return
        }
        // The snapshot is verified before the space check and the transaction, so a damaged
        // original stops the restore before any client file changes.
        verifyOriginals(active)
        val next = old.copy(
            active = null,
            suspended = if (suspendForUpdate) active.spec else null,
            warning = "",
        )
        val paths = active.originals.map { it.path }
        // No new snapshot is made here, so the originals size is 0.
        requireSpace(paths, 0L, active.originals.maxOfOrNull { it.size } ?: 0L)
        transaction(old, next, paths, listOf(active.originalsKey), emptyList()) {
            restoreFiles(active)
        }
    }

    // Does nothing unless a spec is suspended. Failures end with the suspended spec cleared and a
    // warning saved, except when a journal is left for recovery.
    @Synchronized
    fun reapplyAfterBaseUpdate(environment: ModpackEnvironment) {
        recover()
        val state = registry()
        val suspended = state.suspended ?: return
        // When the environment rejects the spec, the warning is saved and suspended is kept, so a
        // later call can try again.
        environment.problem(suspended)?.let { problem ->
            write(
                registryFile,
                state.copy(
                    warning = "${suspended.name}: $problem Оригинальные ресурсы восстановлены.",
                ).encode(),
            )
            return
        }
        try {
            install(suspended, environment)
        } catch (error: Exception) {
            // A journal left behind means the state is unresolved, so the registry is not
            // rewritten and the error goes to the caller.
            if (recoveryRequired) throw error
            write(
                registryFile,
                registry().copy(
                    suspended = null,
                    warning = "${suspended.name}: повторное применение не выполнено (${error.message}). " +
                        "Активны оригинальные ресурсы; установите сборку заново.",
                ).encode(),
            )
        }
    }

    // Returns false when there is no journal and only leftover cleanup ran, and true after a
    // journal was resolved by commit or rollback.
    @Synchronized
    fun recover(): Boolean {
        if (!journalFile.exists()) {
            cleanupAbandonedSnapshots(registry())
            cleanupTemporaryFiles(root)
            return false
        }
        val journal = readJson(journalFile)
        require(journal.getInt("schemaVersion") == 1)
        val key = uuid(journal.getString("key"))
        val previous = decodeRegistry(journal.getJSONObject("previous"))
        val next = decodeRegistry(journal.getJSONObject("next"))
        val undo = originals(journal.getJSONArray("undo"))
        // Temp files from an interrupted atomic() can sit in the store root and in any client
        // directory touched by the transaction.
        cleanupTemporaryFiles(root)
        undo.map { ModpackPaths.resolve(clientRoot, it.path).parentFile!! }
            .distinct()
            .forEach(::cleanupTemporaryFiles)
        val expected = journal.optJSONArray("expected")
            ?.let { array -> originals(array) }
            .orEmpty()
        // A commit is accepted only if the journal reached COMMITTED with recorded results, every
        // client file matches them and the registry on disk equals next; anything else rolls back.
        val committed = journal.getString("phase") == "COMMITTED" &&
            expected.isNotEmpty() &&
            expected.all { entry -> recordMatches(ModpackPaths.resolve(clientRoot, entry.path), entry) } &&
            runCatching { registry().encode().toString() == next.encode().toString() }.getOrDefault(false)
        if (!committed) {
            val undoRoot = File(root, "transactions/$key/undo")
            // Every backup is checked before any is restored, so a damaged backup blocks recovery
            // before anything is partly rolled back.
            undo.filter { it.existed }.forEach { entry ->
                require(recordMatches(ModpackPaths.resolve(undoRoot, entry.path), entry)) {
                    "Резервная копия восстановления повреждена; запуск заблокирован"
                }
            }
            undo.forEach { restoreRecord(it, undoRoot) }
            require(undo.all { recordMatches(ModpackPaths.resolve(clientRoot, it.path), it) })
            // The registry is rewritten only after the client files match the undo records again.
            write(registryFile, previous.encode())
        }
        // The journal is deleted only once the files and registry are consistent; a crash before
        // this point makes the next recover() repeat the same decision.
        remove(journalFile)
        File(root, "transactions/$key").deleteRecursively()
        val cleanup = journal.getJSONArray(if (committed) "cleanupOnCommit" else "cleanupOnRollback")
        for (index in 0 until cleanup.length()) {
            val abandoned = cleanup.getString(index)
            // Each key is checked as a canonical UUID before it is used as a directory name.
            File(root, "originals/${uuid(abandoned)}").deleteRecursively()
        }
        cleanupAbandonedSnapshots(registry())
        return true
    }

    private fun transaction(
        old: ModpackRegistry,
        next: ModpackRegistry,
        paths: List<String>,
        cleanupOnCommit: List<String>,
        cleanupOnRollback: List<String>,
        apply: () -> Unit,
    ) {
        // A fresh key per transaction keeps its undo backup apart from any left by an earlier one.
        val key = UUID.randomUUID().toString()
        val undoRoot = File(root, "transactions/$key/undo")
        val undo = paths.map { describe(it, ModpackPaths.resolve(clientRoot, it)) }
        undo.filter { it.existed }.forEach { entry ->
            copy(ModpackPaths.resolve(clientRoot, entry.path), ModpackPaths.resolve(undoRoot, entry.path))
            fault("undo:${entry.path}")
        }
        val journal = JSONObject()
            .put("schemaVersion", 1)
            .put("key", key)
            .put("phase", "PREPARED")
            .put("previous", old.encode())
            .put("next", next.encode())
            .put("undo", JSONArray().also { array -> undo.forEach { array.put(it.encode()) } })
            .put("cleanupOnCommit", JSONArray(cleanupOnCommit))
            .put("cleanupOnRollback", JSONArray(cleanupOnRollback))
        // The journal is written only after all backups exist, so a journal on disk always points
        // to a complete undo set.
        write(journalFile, journal)
        fault("prepared")
        try {
            apply()
            fault("applied")
            // The result is recorded before the registry is written, so recover() can later tell
            // whether the applied files survived.
            val expected = paths.map { describe(it, ModpackPaths.resolve(clientRoot, it)) }
            write(registryFile, next.encode())
            fault("registry")
            // The same journal object is updated, so the COMMITTED journal still carries the undo
            // data and cleanup lists.
            write(journalFile, journal.put("phase", "COMMITTED").put("expected", JSONArray().also { array ->
                expected.forEach { recorded -> array.put(recorded.encode()) }
            }))
            fault("committed")
            // recover() sees the COMMITTED journal and finishes: it deletes the journal, the
            // backup directory and the cleanupOnCommit snapshots.
            recover()
        } catch (error: Exception) {
            try {
                // recover() rolls back unless the journal already reached a valid commit; a
                // failure here is attached as suppressed, and the journal stays for the next
                // attempt.
                recover()
            } catch (rollback: Exception) {
                error.addSuppressed(rollback)
            }
            throw error
        }
    }

    // Adds the current sizes of the affected client files, since each one is copied to the undo
    // backup, to the snapshot size, the largest temp file and the reserve.
    private fun requireSpace(paths: List<String>, originalsSize: Long, largest: Long) {
        val current = paths.sumOf { path ->
            val file = ModpackPaths.resolve(clientRoot, path)
            if (file.isFile) file.length() else 0L
        }
        require(hasSpace(current + originalsSize + largest + RESERVE_BYTES)) {
            "Недостаточно места для резервной копии и безопасной установки"
        }
    }

    private fun restoreFiles(active: ModpackActivation?) {
        if (active == null) return
        verifyOriginals(active)
        val source = File(root, "originals/${active.originalsKey}")
        active.originals.forEachIndexed { index, entry ->
            restoreRecord(entry, source)
            fault("restore:$index")
        }
    }

    private fun verifyOriginals(active: ModpackActivation) {
        val source = File(root, "originals/${active.originalsKey}")
        active.originals.filter { it.existed }.forEach { entry ->
            require(recordMatches(ModpackPaths.resolve(source, entry.path), entry)) {
                "Повреждён оригинал ${entry.path}; изменения не применены"
            }
        }
    }

    // existed=false means the path was absent in the base state, so restoring means deleting it.
    private fun restoreRecord(record: OriginalFile, from: File) {
        val target = ModpackPaths.resolve(clientRoot, record.path)
        if (record.existed) copy(ModpackPaths.resolve(from, record.path), target) else remove(target)
    }

    private fun describe(path: String, file: File): OriginalFile {
        // A directory at a resource path is rejected, since the code can only back up, copy and
        // delete plain files.
        require(!file.exists() || file.isFile) { "Вместо ресурса найден каталог" }
        return if (file.isFile) {
            OriginalFile(path, true, file.length(), ModpackHash.file(file))
        } else {
            OriginalFile(path, false)
        }
    }

    private fun recordMatches(file: File, record: OriginalFile): Boolean = if (record.existed) {
        matches(file, record.size, record.sha256)
    } else {
        !file.exists()
    }

    private fun matches(file: File, size: Long, sha: String): Boolean =
        file.isFile && file.length() == size && ModpackHash.file(file) == sha

    // Parents are created first, then the parent is synced so the new entry is durable; a
    // symlinked directory is refused at every level.
    private fun mkdir(directory: File) {
        require(!Files.isSymbolicLink(directory.toPath()))
        if (directory.isDirectory) return
        directory.parentFile?.let(::mkdir)
        // A directory that already exists after a failed mkdir is accepted as success.
        require(directory.mkdir() || directory.isDirectory)
        directory.parentFile?.let(syncDirectory)
    }

    private fun copy(source: File, target: File) {
        // A symlinked source is refused, so only a real file's bytes are copied.
        require(source.isFile && !Files.isSymbolicLink(source.toPath()))
        atomic(target) { output ->
            source.inputStream().use { input -> input.copyTo(output, 64 * 1024) }
        }
    }

    private fun write(file: File, value: JSONObject) {
        val bytes = value.toString().toByteArray(Charsets.UTF_8)
        // The 64 MiB cap matches the limit readJson accepts, so anything written here can be read
        // back.
        require(bytes.size <= 64 * 1024 * 1024) { "Журнал сборки слишком большой" }
        atomic(file) { output -> output.write(bytes) }
    }

    // The temp file is in the target's own directory so the atomic rename stays on one filesystem.
    // The data is synced before the rename and the directory after it, so a crash leaves either
    // the old file or the new one.
    private fun atomic(target: File, body: (FileOutputStream) -> Unit) {
        require(!Files.isSymbolicLink(target.toPath()) && (!target.exists() || target.isFile))
        val parent = target.parentFile!!
        mkdir(parent)
        val temporary = File(parent, ".yankyzz-${UUID.randomUUID()}.tmp")
        try {
            FileOutputStream(temporary).use { output ->
                body(output)
                output.fd.sync()
            }
            Files.move(
                temporary.toPath(),
                target.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
            syncDirectory(parent)
        } catch (error: Throwable) {
            // On any failure the temp file is deleted before rethrowing; cleanupTemporaryFiles
            // removes any left by a crash.
            temporary.delete()
            throw error
        }
        temporary.delete()
    }

    // Missing files are a no-op; an existing non-file or a failed delete throws.
    private fun remove(file: File) {
        require(!Files.isSymbolicLink(file.toPath()))
        if (file.exists()) {
            require(file.isFile && file.delete())
            syncDirectory(file.parentFile!!)
        }
    }

    // Runs only when no journal is open, so every UUID-named transaction directory is stale; all
    // snapshots except the active key are removed too. Failures are ignored so cleanup never
    // blocks.
    private fun cleanupAbandonedSnapshots(state: ModpackRegistry) {
        listOf("originals", "transactions").forEach { name ->
            val parent = File(root, name)
            if (Files.isSymbolicLink(parent.toPath())) return@forEach
            parent.listFiles().orEmpty().forEach { child ->
                if (runCatching { uuid(child.name) }.isSuccess && !(name == "originals" && child.name == state.active?.originalsKey)) {
                    runCatching {
                        if (Files.isSymbolicLink(child.toPath())) {
                            Files.deleteIfExists(child.toPath())
                        } else {
                            // Reverse path order deletes children before their directories.
                            Files.walk(child.toPath()).use { paths ->
                                paths.sorted(Comparator.reverseOrder()).forEach(Files::deleteIfExists)
                            }
                        }
                        syncDirectory(parent)
                    }
                }
            }
        }
    }

    private fun cleanupTemporaryFiles(parent: File) {
        require(!Files.isSymbolicLink(parent.toPath()))
        // The pattern matches only names produced by atomic(), so other files are never deleted.
        val pattern = Regex(
            "\\.yankyzz-[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-" +
                "[0-9a-f]{4}-[0-9a-f]{12}\\.tmp",
        )
        parent.listFiles().orEmpty().forEach { candidate ->
            if (candidate.name.matches(pattern) && !Files.isDirectory(candidate.toPath(), LinkOption.NOFOLLOW_LINKS)) {
                Files.deleteIfExists(candidate.toPath())
                syncDirectory(parent)
            }
        }
    }

    private fun readJson(file: File): JSONObject {
        // Missing or oversized journal and registry files are treated as corrupt rather than read.
        require(file.isFile && file.length() <= 64L * 1024 * 1024) { "Повреждён журнал сборки" }
        return JSONObject(file.readText(Charsets.UTF_8))
    }

    private fun decodeRegistry(obj: JSONObject): ModpackRegistry {
        require(obj.getInt("schemaVersion") == 1)
        val active = obj.optJSONObject("active")?.let { encoded ->
            val spec = ModpackCatalogParser.decode(encoded.getJSONObject("spec"))
            val originals = originals(encoded.getJSONArray("originals"))
            // The snapshot must list exactly the spec's paths, or baseFile and restoreFiles would
            // miss some paths.
            require(originals.map { it.path }.toSet() == spec.files.map { it.path }.toSet())
            ModpackActivation(spec, uuid(encoded.getString("originalsKey")), originals)
        }
        val installedArray = obj.getJSONArray("installed")
        // Up to 20 installed entries are accepted even though install keeps only 10.
        require(installedArray.length() <= 20)
        val installed = List(installedArray.length()) { index ->
            ModpackCatalogParser.decode(installedArray.getJSONObject(index))
        }
        return ModpackRegistry(
            active = active,
            installed = installed,
            suspended = obj.optJSONObject("suspended")?.let(ModpackCatalogParser::decode),
            warning = obj.optString("warning"),
        )
    }

    private fun originals(array: JSONArray): List<OriginalFile> {
        // Lists must have 1 to 10000 unique allowed paths; a hash is required only for files that
        // existed.
        require(array.length() in 1..10000)
        val seen = linkedSetOf<String>()
        return List(array.length()) { index ->
            val obj = array.getJSONObject(index)
            val path = obj.getString("path")
            require(ModpackPaths.allowed(path) && seen.add(path))
            val existed = obj.getBoolean("existed")
            val size = obj.getLong("size")
            val sha256 = obj.getString("sha256")
            require(size >= 0 && (!existed || ModpackCatalogParser.validSha(sha256)))
            OriginalFile(path, existed, size, sha256)
        }
    }

    // UUID.fromString also accepts non-canonical text such as uppercase, so the round-trip
    // comparison rejects anything that is not already canonical.
    private fun uuid(value: String): String = UUID.fromString(value).toString().also { require(it == value) }

    private companion object {
        /**
         * Headroom added to every space check, on top of the 8 MiB the default hasSpace adds.
         */
        const val RESERVE_BYTES = 32L * 1024 * 1024
    }
}
