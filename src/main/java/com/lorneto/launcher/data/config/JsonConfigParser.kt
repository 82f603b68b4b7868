/*
 * Turns raw JSON text into launcher models: server lists, launcher settings, news feeds and
 * download manifests. Servers, news and manifests each have a checked path that throws on
 * malformed, oversized or invalid input. Lenient wrappers around those paths catch any failure and
 * return an empty list, a default object or null. The launcher settings parser catches failures
 * itself and falls back to a default config. Server and news text may be a bare array or an object
 * holding the array. The two extension functions at the end coerce loosely typed values for the
 * server, news and launcher parsers.
 */
package com.lorneto.launcher.data.config

import com.lorneto.launcher.data.model.LauncherConfig
import com.lorneto.launcher.data.model.LauncherManifest
import com.lorneto.launcher.data.model.ManifestFile
import com.lorneto.launcher.data.model.ManifestValidator
import com.lorneto.launcher.data.model.NewsItem
import com.lorneto.launcher.data.model.ServerDefinition
import com.lorneto.launcher.data.model.ServerDefinitionValidator
import com.lorneto.launcher.data.model.SupportLinks
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class JsonConfigParser {
    /**
     * Any exception, including a failed require, yields an empty list, so callers cannot tell a
     * broken file from one with no servers.
     */
    fun parseServers(json: String): List<ServerDefinition> = runCatching {
        parseServersChecked(json)
    }.getOrDefault(emptyList())

    @Throws(JSONException::class)
    fun parseServersChecked(json: String): List<ServerDefinition> {
        // Text longer than 2,097,152 characters (2 MiB) is rejected before any parsing.
        require(json.length <= 2 * 1024 * 1024)
        // Whitespace is trimmed on both sides of the byte-order mark removal, so the mark is
        // dropped whether or not whitespace surrounds it.
        val trimmed = json.trim().removePrefix("\uFEFF").trim()
        // A leading bracket means a bare array; otherwise the text must be an object with a
        // "servers" array, and getJSONArray throws if it is absent.
        val array = if (trimmed.startsWith("[")) JSONArray(trimmed) else JSONObject(trimmed).getJSONArray("servers")
        // At most 1,000 entries are accepted.
        require(array.length() <= 1_000)
        // Non-object entries throw with a 1-based position, so index 0 is reported as entry 1.
        // After mapping, keys are compared trimmed and lowercased, so "Main" and " main" count as
        // a repeat and fail the whole list.
        return (0 until array.length()).map { index ->
            val item = array.opt(index) as? JSONObject
                ?: throw IllegalArgumentException("запись ${index + 1} должна быть объектом")
            // Each entry must pass ServerDefinitionValidator, or the whole list fails.
            parseServer(item).also { server ->
                require(ServerDefinitionValidator.isValid(server)) { "запись ${index + 1}: проверьте name, ip и port (1–65535)" }
            }
        }.also { servers ->
            require(servers.map { it.key.trim().lowercase() }.toSet().size == servers.size) {
                "повторяется key сервера; у каждого сервера должен быть свой key"
            }
        }
    }

    /**
     * Missing fields fall back one by one, but any exception discards everything and returns a
     * default LauncherConfig().
     */
    fun parseLauncher(json: String): LauncherConfig = runCatching {
        val root = JSONObject(json)
        // When "support" is absent, each link takes its value from a fresh SupportLinks().
        val support = root.optJSONObject("support")
        // News, servers and catalog URLs must pass isHttps and go through PublicJsonUrl.direct.
        // "sborkaUrl" is tried before "modpacksCatalogUrl", each capped at 2048 characters. The
        // refresh interval is clamped, so 5 becomes 10 and 600 becomes 300.
        LauncherConfig(
            launcherVersion = root.optString("launcherVersion", "11.02"),
            manifestUrl = root.optString("manifestUrl").ifBlank { "https://cdn.launcher.example/client/manifest.json" },
            cacheBaseUrl = root.optString("cacheBaseUrl").ifBlank { "https://cdn.launcher.example/" },
            newsUrl = root.optString("newsUrl").takeIf(ManifestValidator::isHttps)
                ?.let(PublicJsonUrl::direct)
                ?: "https://cdn.launcher.example/client/News.json",
            serversUrl = root.optString("serversUrl").takeIf(ManifestValidator::isHttps)
                ?.let(PublicJsonUrl::direct)
                ?: "https://cdn.launcher.example/client/servers.json",
            modpacksCatalogUrl = listOf(root.optString("sborkaUrl"), root.optString("modpacksCatalogUrl"))
                .firstOrNull { it.length <= 2048 && ManifestValidator.isHttps(it) }
                ?.let(PublicJsonUrl::direct)
                ?: "https://cdn.launcher.example/client/sborka.json",
            maintenance = root.optBooleanFlexible("maintenance", false),
            maintenanceMessage = root.optString("maintenanceMessage", "На сервере проводятся технические работы"),
            support = SupportLinks(
                telegram = support?.optString("telegram", SupportLinks().telegram) ?: SupportLinks().telegram,
                website = support?.optString("website", SupportLinks().website) ?: SupportLinks().website,
                forum = support?.optString("forum", SupportLinks().forum) ?: SupportLinks().forum,
                technicalSupport = support?.optString("technicalSupport", SupportLinks().technicalSupport)
                    ?: SupportLinks().technicalSupport,
            ),
            autoRefreshDefault = root.optBooleanFlexible("autoRefreshDefault", true),
            refreshIntervalSeconds = root.optIntFlexible("refreshIntervalSeconds", 30).coerceIn(10, 300),
            animationsEnabled = root.optBooleanFlexible("animationsEnabled", true),
            soundsEnabled = root.optBooleanFlexible("soundsEnabled", false),
            language = root.optString("language", "ru"),
        )
    }.getOrDefault(LauncherConfig())

    fun parseNews(json: String): List<NewsItem> =
        parseNewsOrNull(json).orEmpty()

    /**
     * Null signals a parse or validation failure, while an empty list means a valid feed with no
     * items.
     */
    fun parseNewsOrNull(json: String): List<NewsItem>? = runCatching { parseNewsChecked(json) }.getOrNull()

    @Throws(JSONException::class)
    fun parseNewsChecked(json: String): List<NewsItem> {
        require(json.length <= 2 * 1024 * 1024)
        val trimmed = json.trim().removePrefix("\uFEFF").trim()
        // Same size cap, BOM stripping and array-or-object handling as the server parser, with
        // "news" as the wrapping key.
        val items = if (trimmed.startsWith("[")) {
            JSONArray(trimmed)
        } else {
            JSONObject(trimmed).getJSONArray("news")
        }
        require(items.length() <= 1_000)
        // seenIds.add returns false for an id already present, which makes the require below fail
        // on duplicates.
        val seenIds = hashSetOf<String>()
        return (0 until items.length()).map { index ->
            val item = items.getJSONObject(index)
            val title = item.optString("title").trim()
            require(title.isNotBlank() && title.length <= 200) { "новость ${index + 1}: заполните title (до 200 символов)" }
            // A missing id defaults to the position, so the third item gets "2". An explicit id
            // equal to that string counts as a repeat.
            val id = item.optString("id", index.toString())
            require(id.isNotBlank() && id.length <= 100 && seenIds.add(id)) { "новость ${index + 1}: id пустой или повторяется; задайте новый id" }
            val description = item.optString("description")
            require(description.length <= 20_000)
            val image = item.optString("imageUrl")
            val url = item.optString("url")
            // Blank links are allowed; non-blank ones must be https.
            require(image.isBlank() || ManifestValidator.isHttps(image)) { "новость ${index + 1}: imageUrl должен начинаться с https://" }
            require(url.isBlank() || ManifestValidator.isHttps(url)) { "новость ${index + 1}: url должен начинаться с https://" }
            // Only a non-blank image URL is passed through PublicJsonUrl.direct. The sort puts
            // pinned items first, then orders dates as plain strings, newest first. Ties keep file
            // order because sortedWith is stable.
            NewsItem(
                id = id,
                title = title,
                description = description,
                date = item.optString("date"),
                imageUrl = image.takeIf(String::isNotBlank)?.let(PublicJsonUrl::direct).orEmpty(),
                url = url,
                pinned = item.optBooleanFlexible("pinned", false),
            )
        }.sortedWith(compareByDescending<NewsItem> { it.pinned }.thenByDescending { it.date })
    }

    /**
     * Any failure yields a default LauncherManifest().
     */
    fun parseManifest(json: String): LauncherManifest = parseManifestOrNull(json) ?: LauncherManifest()

    fun parseManifestOrNull(json: String): LauncherManifest? = runCatching {
        // The manifest size cap is 4 MiB, twice that of servers and news.
        require(json.length <= 4 * 1024 * 1024)
        val root = JSONObject(json)
        // "files" wins when both keys exist. When neither exists, the file list is empty.
        val entriesName = when {
            root.has("files") -> "files"
            else -> "downloads"
        }
        val files = if (root.has(entriesName)) {
            root.getJSONArray(entriesName).let { array ->
                require(array.length() <= 20_000)
                (0 until array.length()).map { index ->
                    val item = array.getJSONObject(index)
                    // The size goes through toString, so both 1024 and "1024" give 1024L. A value
                    // like "1.5" fails.
                    val sizeName = if (item.has("size")) "size" else "sizeBytes"
                    // "name" is used only when "path" is missing.
                    val path = if (item.has("path")) item.getString("path") else item.getString("name")
                    val url = item.getString("url")
                    ManifestFile(
                        path = path,
                        url = url,
                        size = item.get(sizeName).toString().toLongOrNull() ?: error("Invalid size"),
                        sha256 = item.getString("sha256"),
                    )
                }
            }
        } else {
            emptyList()
        }
        // "launcherVersion" is required. The flags use getBoolean, which is stricter than the
        // flexible helper. The built manifest must produce no problems from
        // ManifestValidator.validate, or the result is null.
        LauncherManifest(
            launcherVersion = root.getString("launcherVersion"),
            clientVersion = root.optString("clientVersion", "0.0"),
            cacheVersion = root.optString("cacheVersion", "0.0"),
            maintenance = root.has("maintenance") && root.getBoolean("maintenance"),
            maintenanceMessage = root.optString("maintenanceMessage"),
            files = files,
            launcherApkUrl = root.optString("launcherApkUrl"),
            launcherSha256 = root.optString("launcherSha256"),
            launcherSize = if (root.has("launcherSize") && !root.isNull("launcherSize")) {
                root.get("launcherSize").toString().toLongOrNull() ?: error("Invalid APK size")
            } else {
                null
            },
            launcherRequired = root.has("launcherRequired") && root.getBoolean("launcherRequired"),
        ).also { manifest ->
            require(ManifestValidator.validate(manifest).isEmpty())
        }
    }.getOrNull()

    /**
     * The key falls back to the name, and the host comes from "ip" before "host". The online limit
     * tries "maxonline", then "maxPlayers", then 0. A missing port becomes 0.
     */
    private fun parseServer(item: JSONObject): ServerDefinition {
        val key = item.optString("key").ifBlank { item.optString("name") }
        val name = item.optString("name")
        val host = item.optString("ip").ifBlank { item.optString("host") }
        val port = item.optIntFlexible("port", 0)
        val onlineLimit = item.optIntFlexible("maxonline", item.optIntFlexible("maxPlayers", 0))
        val description = item.optString("description")
        val enabled = item.optBooleanFlexible("enabled", true)
        val color = item.optString("color", "E43B4F")
        val donate = item.optBooleanFlexible("x2", false)
        val donateLabel = item.optString("firstname")
        val donateUrl = item.optString("secondname")
        return ServerDefinition(key, name, host, port, onlineLimit, description, enabled, color, donate, donateLabel, donateUrl)
    }
}

// Принимает bool как Boolean, число (0/не 0) или строку ("true"/"1"/"да" и т. п.).
fun JSONObject.optBooleanFlexible(name: String, fallback: Boolean = false): Boolean {
    // An absent key and an explicit JSON null both return the fallback.
    if (!has(name) || isNull(name)) return fallback
    // Any nonzero number is true after toInt, so 2 is true but 0.5 truncates to 0 and is false.
    // Unrecognised strings return the fallback.
    return when (val value = opt(name)) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> when (value.trim().lowercase()) {
            "true", "1", "yes", "on", "да" -> true
            "false", "0", "no", "off", "нет" -> false
            else -> fallback
        }
        else -> fallback
    }
}

/**
 * Numbers are truncated by toInt, and strings are cut at the first dot, so "30.9" gives 30.
 * Booleans map to 1 or 0, and "abc" returns the fallback.
 */
fun JSONObject.optIntFlexible(name: String, fallback: Int = 0): Int {
    if (!has(name) || isNull(name)) return fallback
    return when (val value = opt(name)) {
        is Number -> value.toInt()
        is String -> value.trim().substringBefore('.').toIntOrNull() ?: fallback
        is Boolean -> if (value) 1 else 0
        else -> fallback
    }
}
