/*
 * Checks a JSON modpack catalog and per-pack file manifests and turns them into ModpackSpec and
 * ModpackFile values. Any rule break throws, from require or from org.json itself. parse accepts
 * either a full "modpacks" array or a shorter "sborki" array, whose entries simpleEntry reshapes
 * into the full form before decode checks each one. decode requires either inline files or an
 * HTTPS manifest URL with its hash. fileManifest later parses that separate manifest with the same
 * per-file checks.
 */
package com.lorneto.launcher.data.modpacks

import com.lorneto.launcher.data.config.PublicJsonUrl
import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

object ModpackCatalogParser {
    /**
     * Limit on input size, counted in UTF-8 bytes rather than characters.
     */
    const val MAX_BYTES = 2 * 1024 * 1024
    /**
     * 8 GiB ceiling for the sum of all file sizes in one file list.
     */
    const val MAX_TOTAL = 8L * 1024L * 1024L * 1024L

    fun parse(text: String): List<ModpackSpec> {
        require(text.toByteArray(Charsets.UTF_8).size <= MAX_BYTES) {
            "Каталог сборок слишком большой"
        }
        // The BOM is removed between two trims so that whitespace on either side of it is also
        // dropped.
        val normalized = text.trim().removePrefix("\uFEFF").trim()
        // Web pages and bare arrays are rejected here with a specific message instead of a generic
        // JSONObject parse error.
        require(!normalized.startsWith("<")) {
            "По ссылке открывается веб-страница. Нужен публичный JSON без входа в Dropbox"
        }
        require(!normalized.startsWith("[")) {
            "Нужен каталог со schemaVersion и sborki, а не список серверов"
        }
        val root = JSONObject(normalized)
        require(root.getInt("schemaVersion") == 1) {
            "Неподдерживаемая версия каталога"
        }
        require(!(root.has("modpacks") && root.has("sborki"))) {
            "Укажите один список сборок: modpacks или sborki"
        }
        // If neither key is present, getJSONArray("modpacks") throws.
        val simple = root.has("sborki")
        val array = root.getJSONArray(if (simple) "sborki" else "modpacks")
        require(array.length() <= 200) { "Слишком много сборок" }
        // The set is filled in catalog order, so a repeated id throws only after its entry has
        // passed decode.
        val identifiers = linkedSetOf<String>()
        return (0 until array.length()).map { index ->
            val entry = array.getJSONObject(index)
            decode(if (simple) simpleEntry(entry) else entry).also { specification ->
                require(identifiers.add(specification.id)) { "Повторяющийся ID сборки" }
            }
        }
    }

    /**
     * Copies the installation object through a string round trip so the original entry is never
     * mutated. It then overlays the top-level fields, renaming photo to coverUrl and url to
     * archiveUrl. A missing photo becomes an empty string, which decode treats as no cover.
     */
    private fun simpleEntry(entry: JSONObject): JSONObject {
        val installation = entry.getJSONObject("installation")
        val allowedInstallationKeys = setOf(
            "archiveSize", "archiveSha256", "compatibility", "files",
            "fileManifestUrl", "fileManifestSha256"
        )
        require(installation.keys().asSequence().all { it in allowedInstallationKeys }) {
            "Неизвестное поле установки сборки"
        }
        return JSONObject(installation.toString())
            .put("schemaVersion", 1)
            .put("id", entry.getString("id"))
            .put("name", entry.getString("name"))
            .put("description", entry.getString("description"))
            .put("version", entry.getString("version"))
            .put("coverUrl", entry.optString("photo"))
            .put("archiveUrl", entry.getString("url"))
    }

    fun decode(obj: JSONObject): ModpackSpec {
        require(obj.getInt("schemaVersion") == 1) {
            "Неподдерживаемая версия манифеста"
        }
        val id = text(obj, "id", 64)
        // The id is 1 to 64 characters and must start with a lowercase letter or digit.
        require(Regex("[a-z0-9][a-z0-9_-]{0,63}").matches(id))
        val archiveUrl = text(obj, "archiveUrl", 2048)
        require(isHttps(archiveUrl)) { "ZIP должен загружаться по HTTPS" }
        val normalizedArchiveUrl = PublicJsonUrl.direct(archiveUrl)
        // The length is checked again because the rewritten URL may differ from the input.
        require(normalizedArchiveUrl.length <= 2048)
        val cover = obj.optString("coverUrl")
        require(cover.isEmpty() || (cover.length <= 2048 && isHttps(cover)))
        val normalizedCover = if (cover.isEmpty()) cover else PublicJsonUrl.direct(cover)
        require(normalizedCover.length <= 2048)
        val sha = text(obj, "archiveSha256", 64).lowercase()
        require(validSha(sha))
        val size = number(obj, "archiveSize")
        require(size in 1..(8L * 1024L * 1024L * 1024L))
        val compatibilityObj = obj.getJSONObject("compatibility")
        val compatibility = ModpackCompatibility(
            clientVersions = strings(compatibilityObj, "clientVersions"),
            baseCacheFingerprints = strings(compatibilityObj, "baseCacheFingerprints"),
            textureVariants = strings(compatibilityObj, "textureVariants")
        )
        require(compatibility.baseCacheFingerprints.all(::validSha))
        require(compatibility.textureVariants.all { it == "ASTC" || it == "ETC2" })
        // A missing files array becomes an empty list, which makes the manifest URL and hash
        // mandatory below.
        val files = obj.optJSONArray("files")?.let(::files).orEmpty()
        val manifestUrl = obj.optString("fileManifestUrl")
        // A non-HTTPS value is kept as is. Unless inline files exist, it then fails the check
        // below; for example, an empty URL with no files throws the "no manifest" error.
        val normalizedManifestUrl = if (isHttps(manifestUrl)) {
            PublicJsonUrl.direct(manifestUrl)
        } else {
            manifestUrl
        }
        val manifestSha = obj.optString("fileManifestSha256").lowercase()
        require(files.isNotEmpty() || (
            isHttps(normalizedManifestUrl) &&
                normalizedManifestUrl.length <= 2048 &&
                validSha(manifestSha)
            )) { "Нет файлового манифеста" }
        return ModpackSpec(
            id = id,
            name = text(obj, "name", 120),
            description = text(obj, "description", 3000),
            version = text(obj, "version", 64),
            coverUrl = normalizedCover,
            archiveUrl = normalizedArchiveUrl,
            archiveSize = size,
            archiveSha256 = sha,
            compatibility = compatibility,
            files = files,
            fileManifestUrl = normalizedManifestUrl,
            fileManifestSha256 = manifestSha
        )
    }

    /**
     * getString throws on a missing key; a blank value or one longer than max fails require.
     */
    private fun text(obj: JSONObject, key: String, max: Int): String =
        obj.getString(key).also { require(it.isNotBlank() && it.length <= max) }

    /**
     * Every raw entry is validated, including duplicates; distinct then drops repeats while
     * keeping first-seen order.
     */
    private fun strings(compatibility: JSONObject, key: String): List<String> {
        val array = compatibility.getJSONArray(key)
        require(array.length() in 1..100)
        return (0 until array.length()).map {
            array.getString(it).also { value -> require(value.isNotBlank() && value.length <= 128) }
        }.distinct()
    }

    /**
     * Any URISyntaxException yields false. Host-less URIs, embedded user info and fragments are
     * also refused.
     */
    fun isHttps(value: String): Boolean = runCatching {
        val uri = URI(value)
        uri.scheme == "https" && !uri.host.isNullOrBlank() &&
            uri.rawUserInfo == null && uri.fragment == null
    }.getOrDefault(false)

    fun fileManifest(text: String): List<ModpackFile> {
        require(text.toByteArray(Charsets.UTF_8).size <= MAX_BYTES)
        val obj = JSONObject(text.trim().removePrefix("\uFEFF").trim())
        require(obj.getInt("schemaVersion") == 1)
        return files(obj.getJSONArray("files")).also { require(it.isNotEmpty()) }
    }

    private fun files(array: JSONArray): List<ModpackFile> {
        require(array.length() <= 5000)
        val seen = linkedSetOf<String>()
        var total = 0L
        return (0 until array.length()).map { index ->
            val obj = array.getJSONObject(index)
            val path = obj.getString("path")
            // Uniqueness is case-insensitive, so "Mods/a.jar" after "mods/A.jar" throws.
            require(ModpackPaths.allowed(path) && seen.add(path.lowercase())) {
                "Опасный или повторяющийся путь"
            }
            val size = number(obj, "size")
            // The comparison is written as total <= MAX_TOTAL - size so the addition cannot
            // overflow. For example, total 7 GiB plus size 2 GiB fails because 7 > 6.
            require(size in 1..(8L * 1024L * 1024L * 1024L) && total <= MAX_TOTAL - size)
            total += size
            val sha = obj.getString("sha256").lowercase()
            require(validSha(sha))
            ModpackFile(path, size, sha)
        }.also {
            // A file path must not also be the parent directory of another file (case-insensitive).
            val ordered = seen
            // Each lowercased path's ancestors are walked upward. With "mods" and "mods/a.jar",
            // the second path's parent "mods" is in the set, so the list is rejected.
            require(ordered.none { path ->
                var parent = path.substringBeforeLast('/', "")
                while (parent.isNotEmpty()) {
                    if (parent in ordered) return@none true
                    parent = parent.substringBeforeLast('/', "")
                }
                false
            }) { "Конфликт файла и каталога" }
        }
    }

    /**
     * Any value whose string form parses as a Long is accepted, including the JSON string "123".
     * Fractions fail with error, and a missing key throws from get.
     */
    private fun number(obj: JSONObject, key: String): Long =
        obj.get(key).toString().toLongOrNull() ?: error("Неверный размер файла")

    /**
     * Accepts only lowercase hex, which is why callers lowercase before calling.
     */
    fun validSha(value: String): Boolean =
        Regex("[a-f0-9]{64}").matches(value)
}
