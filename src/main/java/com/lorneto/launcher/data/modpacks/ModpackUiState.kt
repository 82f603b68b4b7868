/*
 * Holds the immutable state of the modpack screen: the catalog, the installed and active registry,
 * the one running operation with its progress counters, and errors. Derived properties read phase
 * and operationId, and the per-pack methods combine them with the registry and environment to
 * produce labels.
 */
package com.lorneto.launcher.data.modpacks

data class ModpackUiState(
    val packs: List<ModpackSpec> = emptyList(),
    val registry: ModpackRegistry = ModpackRegistry(),
    val catalogUrl: String = DEFAULT_CATALOG,
    val catalogError: String? = null,
    val refreshing: Boolean = false,
    val cached: Boolean = false,
    val environment: ModpackEnvironment? = null,
    val operationId: String = "",
    val phase: String = "idle",
    val bytes: Long = 0,
    val total: Long = 0,
    val speed: Long = 0,
    val completed: Int = 0,
    val count: Int = 0,
    val error: String? = null,
    val recoveryRequired: Boolean = false
) {
    /**
     * True for the eight in-progress phases; "idle", "error" and any unknown phase count as not
     * busy.
     */
    val busy get() = phase in setOf(
        "manifest", "queued", "downloading", "verifying", "extracting", "waiting", "applying", "recovering"
    )
    /**
     * Downloading alone does not block play; only applying, recovering or a flagged recovery does.
     */
    val blocksPlay get() = recoveryRequired || phase == "applying" || phase == "recovering"
    /**
     * Checks run in order and the first mismatch is returned, while null means compatible. Without
     * an environment nothing can be checked, and env.problem runs only when the pack lists files.
     */
    fun compatibilityProblem(pack: ModpackSpec): String? {
        val env = environment ?: return "Сначала подготовьте базовый кеш во вкладке «Загрузки»."
        if (env.clientVersion !in pack.compatibility.clientVersions) {
            return "Нужен другой клиент"
        }
        if (env.textureVariant !in pack.compatibility.textureVariants) return "Не подходит формат текстур ${env.textureVariant}"
        if (env.baseFingerprint !in pack.compatibility.baseCacheFingerprints) {
            return "Нужна другая версия базового кеша"
        }
        if (pack.files.isNotEmpty()) return env.problem(pack)
        return null
    }
    fun status(pack: ModpackSpec): String {
        val active = registry.active?.spec
        val installed = registry.installed.firstOrNull { it.id == pack.id }
        return when {
            busy && operationId == pack.id -> phaseText(phase)
            phase == "error" && operationId == pack.id -> "❌ Ошибка"
            // The pack's own running or failed operation wins first. An installed copy whose hash
            // or version differs then reports an update even when active.
            installed != null && (installed.archiveSha256 != pack.archiveSha256 || installed.version != pack.version) ->
                "🔄 Доступно обновление"
            active?.id == pack.id && active.archiveSha256 == pack.archiveSha256 && active.version == pack.version ->
                "🎮 Активна"
            installed != null -> "✅ Установлено"
            else -> "📥 Не установлено"
        }
    }
    companion object {
        const val DEFAULT_CATALOG = "https://cdn.launcher.example/client/sborka.json"
        /**
         * Unknown phases, including "idle" and "error", are shown as the raw string.
         */
        fun phaseText(phase: String) = when (phase) {
            "manifest" -> "Получение файлового манифеста"
            "queued" -> "⏳ Подготовка"
            "downloading" -> "⏳ Скачивается"
            "verifying" -> "Проверяется SHA-256"
            "extracting" -> "⚙️ Распаковка"
            "waiting" -> "Ожидание сети или завершения игры/обновления кеша"
            "applying" -> "⚙️ Устанавливается"
            "recovering" -> "↩ Восстановление"
            else -> phase
        }
    }
}
