/*
 * Describes the installed client a modpack would be applied to and decides whether a ModpackSpec
 * fits it. from builds the environment from a CachePlan, hashing a canonical manifest into
 * baseFingerprint. problem then checks the spec against that environment and returns the first
 * user-facing message, or null when the pack fits.
 */
package com.lorneto.launcher.data.modpacks

import com.lorneto.launcher.data.cache.CachePlan

data class ModpackEnvironment(
    val clientVersion: String,
    val baseFingerprint: String,
    val textureVariant: String,
    val basePaths: Set<String>,
) {
    /**
     * Checks run in order and the first failure wins, so a client version mismatch is reported
     * before any file issue.
     */
    fun problem(spec: ModpackSpec): String? = when {
        clientVersion !in spec.compatibility.clientVersions ->
            "Сборка несовместима с клиентом $clientVersion."
        textureVariant !in spec.compatibility.textureVariants ->
            "Сборка не поддерживает текстуры $textureVariant."
        baseFingerprint !in spec.compatibility.baseCacheFingerprints ->
            "Для сборки нужна другая версия базового кеша."
        spec.files.isEmpty() ->
            "Файловый манифест сборки ещё не загружен."
        // Every pack file must replace a path the base cache already has; any path the base lacks
        // rejects the pack.
        spec.files.any { it.path !in basePaths } ->
            "Сборка содержит ресурс, которого нет в cache-plan этого клиента."
        else ->
            texturePairProblem(spec)
    }

    /**
     * Walks the pack's paths in manifest order and returns on the first mismatch. Example: a pack
     * containing files/textures/a.tmb must also contain files/textures/a, and a pack with
     * files/textures/a must carry files/textures/a.tmb whenever the base has it.
     */
    private fun texturePairProblem(spec: ModpackSpec): String? {
        val paths = spec.files.map { it.path }.toSet()
        for (path in paths) {
            val lower = path.lowercase()
            when {
                lower.endsWith(".tmb") ->
                    if (path.dropLast(4) !in paths) {
                        return "Добавьте текстурный пакет, соответствующий TMB: ${path}."
                    }
                path.startsWith("files/textures/") &&
                    "$path.tmb" in basePaths &&
                    "$path.tmb" !in paths ->
                    return "Добавьте согласованный индекс текстур: $path.tmb."
            }
        }
        return null
    }

    companion object {
        fun from(plan: CachePlan, clientVersion: String): ModpackEnvironment {
            // Fingerprint input: format tag, variant, then entries sorted by path
            val manifest = buildString {
                append("yankyzz-cache-v1\n")
                append(plan.variant.name).append('\n')
                // Sorting makes the fingerprint independent of entry order. An empty hash is
                // replaced by the plan revision; any other hash must parse as a decimal Long or
                // toLong throws NumberFormatException.
                plan.entries.sortedBy { it.relativePath }.forEach { entry ->
                    append(entry.relativePath).append('\t')
                        .append(entry.size).append('\t')
                        .append(
                            if (entry.hash.isEmpty()) "metadata-${plan.revision}"
                            else entry.hash.toLong().toString()
                        )
                        .append('\n')
                }
            }
            return ModpackEnvironment(
                clientVersion = clientVersion,
                baseFingerprint = ModpackHash.bytes(manifest.toByteArray(Charsets.UTF_8)),
                textureVariant = plan.variant.name,
                basePaths = plan.entries.map { it.relativePath }.toSet(),
            )
        }
    }
}
