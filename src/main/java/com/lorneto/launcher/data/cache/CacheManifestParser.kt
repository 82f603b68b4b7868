/*
 * Parses a JSON array of file records into a CacheManifest and rejects the whole manifest on the
 * first bad record. Names and paths go through SafePathValidator and a character whitelist.
 * Targets are deduplicated case-insensitively in a shared set, and sizes are summed with an
 * overflow guard. After all records are built, that set is scanned for file/directory clashes.
 */
package com.lorneto.launcher.data.cache

import com.lorneto.launcher.data.storage.SafePathValidator
import org.json.JSONArray
import java.util.HashSet

object CacheManifestParser {
    fun parse(json: String): CacheManifest {
        require(json.length <= 4 * 1024 * 1024) { "Cache manifest too large" }
        // Strips a leading byte-order mark first.
        val root = JSONArray(json.removePrefix("\uFEFF"))
        require(root.length() in 1..20000) { "Invalid file count" }
        val paths = HashSet<String>()
        var total = 0L
        return CacheManifest(List(root.length()) { i ->
            val item = root.getJSONObject(i)
            val name = item.getString("name")
            val path = item.getString("path")
            require(SafePathValidator.isSafeRelative(name) && '/' !in name) { "Unsafe file name" }
            require(path.startsWith("files/") && path.endsWith('/') && SafePathValidator.isSafeRelative(path.dropLast(1))) { "Unsafe cache path" }
            val target = "$path$name"
            require(SafePathValidator.isSafeRelative(target) && target.matches(Regex("[A-Za-z0-9._/-]+"))) { "Unsafe target path" }
            // Lowercased, so files/A.bin and files/a.bin count as duplicates.
            require(paths.add(target.lowercase())) { "Duplicate cache path" }
            // Accepts a JSON integer or numeric string; 1.5 fails.
            val size = item.get("size").toString().toLongOrNull() ?: error("Invalid cache size")
            // Overflow guard: with total at Long.MAX_VALUE minus 5, a size of 6 fails.
            require(size in 1..Long.MAX_VALUE - total) { "Invalid cache size" }
            total += size
            val hash = if (item.has("hash")) item.get("hash").toString() else ""
            // A present hash must be one to ten digits within the unsigned 32-bit range.
            require(!item.has("hash") || hash.matches(Regex("[0-9]{1,10}")) && hash.toLong() in 0..0xFFFFFFFFL) { "Invalid decimal CRC32" }
            val date = item.get("date").toString().toLongOrNull() ?: error("Invalid date")
            require(date >= 0) { "Invalid date" }
            CacheEntry(name, path, size, hash, date)
        }).also {
            // No target path may also be a parent directory of another target
            paths.forEach { p -> var parent = p.substringBeforeLast('/', ""); while (parent.isNotEmpty()) { require(parent !in paths) { "File/directory conflict" }; parent = parent.substringBeforeLast('/', "") } }
        }
    }
}
