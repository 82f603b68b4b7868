/*
 * Loads artwork bitmaps by name. A bundled JSON asset maps each name stem to a relative path under
 * the game client directory, and the path is checked so it stays inside that directory. The target
 * is either a raw image or a zip holding png/webp entries, and it is read under a byte cap and
 * decoded with downsampling. Results are cached in GuiBitmapMemory under a key tied to the file's
 * identity and the requested size. The stem-to-path map is loaded once and shared by all callers
 * through double-checked locking.
 */
package com.lorneto.launcher.game

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.lorneto.launcher.data.storage.GameStorageManager
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipFile
import kotlin.jvm.Volatile
import kotlinx.coroutines.withContext
import org.json.JSONObject

object DonateImageCache {
    /**
     * Byte cap (16 MiB) applied to plain files, to declared zip entry sizes and to bytes actually
     * streamed out of a zip.
     */
    const val MAX_IMAGE_BYTES: Long = 16L * 1024 * 1024

    /**
     * Volatile so the unlocked first read sees a fully built map published by another thread.
     */
    @Volatile
    private var paths: Map<String, String>? = null

    internal fun paths(context: Context): Map<String, String> =
        paths ?: synchronized(this) {
            // An open or parse failure stores an empty map, so later calls never retry the asset.
            paths ?: runCatching {
                context.assets.open("config/donate-art-cache.json").bufferedReader().use {
                    val root = JSONObject(it.readText())
                    root.keys().asSequence().associateWith { key -> root.optString(key) }
                }
            }.getOrDefault(emptyMap()).also { paths = it }
        }

    fun safeFile(root: File, relative: String): File? {
        // Textual checks come first and reject absolute, backslash and dot-segment paths; for
        // example "a/../b.png" returns null at the next check.
        if (relative.isBlank() || relative.startsWith('/') || relative.contains('\\')) return null
        if (relative.split('/').any { it == ".." || it == "." }) return null
        return runCatching {
            val candidate = File(root, relative).canonicalFile
            // The canonical prefix check catches symlinks that lead out of root; appending the
            // separator stops a sibling such as "client2/x" from matching root "client".
            candidate
                .takeIf { candidate.path.startsWith(root.canonicalPath + File.separator) }
                ?.takeIf { it.isFile && it.length() in 1..MAX_IMAGE_BYTES }
        }.getOrNull()
    }

    fun decode(
        file: File,
        stem: String,
        targetWidth: Int = 768,
        targetHeight: Int = 768,
        crop: Boolean = false
    ): Bitmap? = runCatching {
        val bytes = if (!file.extension.equals("zip", ignoreCase = true)) {
            file.takeIf { it.length() in 1..MAX_IMAGE_BYTES }?.readBytes()
                ?: return null
        } else {
            ZipFile(file).use { zip ->
                val entries = zip.entries().asSequence()
                    .take(33)
                    .filterNot { it.isDirectory }
                    .filterNot { it.name.startsWith('/') || it.name.contains('\\') }
                    .filterNot { it.name.split('/').any { part -> part == ".." } }
                    .filter { it.name.substringAfterLast('.').lowercase() in setOf("png", "webp") }
                    .toList()
                // Prefer the entry named after the stem, otherwise the only candidate.
                val entry = entries.firstOrNull {
                    // "art/gem.png" matches stem "gem"; with no match a single candidate is used,
                    // and two or more candidates give null.
                    it.name.substringAfterLast('/').substringBeforeLast('.') == stem
                } ?: entries.singleOrNull() ?: return null
                // An unknown declared size (-1) is also rejected here.
                if (entry.size !in 1..MAX_IMAGE_BYTES) return null
                zip.getInputStream(entry).use { input ->
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        // Counts real bytes read, because the declared entry size may not match
                        // the stream.
                        if (output.size().toLong() + read > MAX_IMAGE_BYTES) return null
                        output.write(buffer, 0, read)
                    }
                    output.toByteArray()
                }
            }
        }
        // Bounds-only pass reads dimensions without allocating pixels; undecodable data or a side
        // over 8192 is rejected.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth !in 1..8_192 || bounds.outHeight !in 1..8_192) return null
        val options = BitmapFactory.Options().apply {
            inScaled = false
            inPreferredConfig = Bitmap.Config.ARGB_8888
            inSampleSize = GuiArtworkSizing.sample(
                bounds.outWidth, bounds.outHeight, targetWidth, targetHeight, crop
            )
        }
        // Any exception in the block becomes null through getOrNull.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
    }.getOrNull()

    suspend fun load(
        context: Context,
        name: String,
        targetWidth: Int = 768,
        targetHeight: Int = 768,
        crop: Boolean = false
    ): Bitmap? = withContext(GuiBitmapMemory.decodeDispatcher) {
        // Accepts a plain token with at most one extension; "gem.png" yields stem "gem", which is
        // the lookup key.
        if (!name.matches(Regex("[A-Za-z0-9_-]+(\\.[A-Za-z0-9]+)?"))) return@withContext null
        val stem = name.substringBeforeLast('.', name)
        val relative = paths(context)[stem].orEmpty().takeIf { it.isNotBlank() }
            ?: return@withContext null
        GuiBitmapMemory.initialize(context)
        val manager = GameStorageManager(context)
        val file = safeFile(manager.clientDirectory, relative) ?: return@withContext null
        // Modification time and length make a replaced file miss the cache; size and crop keep
        // different decodes apart.
        val key =
            "file:${file.canonicalPath}:${file.lastModified()}:${file.length()}:$stem:$targetWidth:$targetHeight:$crop"
        GuiBitmapMemory.getOrLoad(key) { decode(file, stem, targetWidth, targetHeight, crop) }
    }
}
