/*
 * Checks a downloaded cache against a CachePlan and counts entries that are missing or damaged.
 * The result is a Russian summary message, or null when the cache is ready. Absent files that the
 * unavailable list allows for the plan revision are tolerated.
 */
package com.lorneto.launcher.core.game

import com.lorneto.launcher.data.cache.CachePlan
import com.lorneto.launcher.data.cache.CdnUnavailableFiles
import com.lorneto.launcher.data.storage.SafePathValidator
import java.io.File

object ClientCacheFiles {
    fun inspect(
        clientDirectory: File,
        plan: CachePlan,
        unavailable: CdnUnavailableFiles = CdnUnavailableFiles.decode(null, null),
        baseFile: ((String) -> File?)? = null,
        received: (String, String, File) -> Boolean = { _, _, _ -> false },
        checkActive: () -> Unit = {},
    ): String? {
        // An empty plan counts as not ready, not as passing.
        if (plan.entries.isEmpty()) return "Список кэша пуст. Откройте «Загрузки» и проверьте файлы."
        var missing = 0
        var damaged = 0
        plan.entries.forEach { entry ->
            checkActive()
            val file = baseFile?.invoke(entry.relativePath)
                ?: SafePathValidator.resolve(clientDirectory, entry.relativePath)
            when {
                file == null -> missing++
                !file.exists() && unavailable.allows(entry, plan.revision) -> Unit
                !file.isFile -> missing++
                !file.canRead() || file.length() != entry.size -> damaged++
                entry.hash.isEmpty() && !received(entry.relativePath, plan.revision, file) -> damaged++
            }
        }
        if (missing == 0 && damaged == 0) return null
        return "Кэш ещё не готов: отсутствует файлов — $missing, нужно восстановить — $damaged. " +
            "Завершите загрузку во вкладке «Загрузки»."
    }
}
