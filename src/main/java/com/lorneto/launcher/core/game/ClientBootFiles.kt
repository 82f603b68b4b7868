/*
 * Checks the client's critical files, the paths in Client1621Contract.requiredPaths. expectedSizes
 * reads a manifest, either a bare array or an object with "entries", into sizes for those paths
 * only. inspect walks the same paths under a directory and returns the first problem as a Russian
 * message, or null if all pass.
 */
package com.lorneto.launcher.core.game

import com.lorneto.launcher.data.storage.SafePathValidator
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

object ClientBootFiles {
    fun expectedSizes(json: String): Map<String, Long> {
        require(json.length <= 4 * 1024 * 1024)
        // A leading byte order mark is removed before the parser sees the text.
        val data = json.trim().removePrefix("\uFEFF")
        val entries = if (data.startsWith("[")) JSONArray(data) else JSONObject(data).getJSONArray("entries")
        return buildMap {
            for (index in 0 until entries.length()) {
                val entry = entries.optJSONObject(index) ?: continue
                // For example, path "files/" and name "a.bin" join to "files/a.bin".
                val path = entry.optString("path") + entry.optString("name")
                if (path !in Client1621Contract.requiredPaths) continue
                val size = entry.opt("size")?.toString()?.toLongOrNull()
                // A missing, non-positive or repeated size for a required path throws, and the
                // whole map is lost.
                require(size != null && size > 0L && !containsKey(path)) { "Invalid critical file metadata" }
                put(path, size)
            }
        }
    }

    fun inspect(
        clientFilesDirectory: File,
        expectedSizes: Map<String, Long> = emptyMap(),
        ensureActive: () -> Unit = {},
    ): String? {
        Client1621Contract.requiredPaths.forEach { required ->
            ensureActive()
            // Required paths carry a "files/" prefix, but the directory is resolved without it.
            val name = required.removePrefix("files/")
            val file = SafePathValidator.resolve(clientFilesDirectory, name)
            if (file == null || !file.isFile) {
                return "Отсутствует критический файл клиента: $name. Скачайте его во вкладке «Загрузки»."
            }
            if (!file.canRead()) {
                return "Критический файл клиента недоступен для чтения: $name."
            }
            // An empty file always fails, and its size is compared only when the manifest gave
            // one.
            if (file.length() <= 0L || expectedSizes[required]?.let { file.length() != it } == true) {
                return "Критический файл клиента неполный: $name. Восстановите его во вкладке «Загрузки»."
            }
        }
        return null
    }
}
