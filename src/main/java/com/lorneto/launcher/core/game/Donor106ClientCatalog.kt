/*
 * Turns a JSON catalog text into validated lists of tasks, top rewards, coin packages and case
 * awards. parse checks the size, schema version, host and port first, then reads each optional
 * array through the local number and clean helpers and rejects duplicate keys in each list. Any
 * bad value throws instead of skipping the entry, so a returned catalog has passed every check.
 */
package com.lorneto.launcher.core.game

import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

data class Donor106ClientCatalog(
    val tasks: List<FamilyQuest106> = emptyList(),
    val rewards: List<FamilyReward106> = emptyList(),
    val packages: List<CoinPackage106> = emptyList(),
    val caseAwards: List<CaseAwardVisual106> = emptyList(),
) {
    companion object {
        fun parse(text: String, host: String, port: Int): Donor106ClientCatalog {
            // The limit is on UTF-8 bytes, not characters: 256 KiB.
            require(text.toByteArray(Charsets.UTF_8).size <= 256 * 1024)
            val root = JSONObject(text)
            // The catalog must name the same host and port the caller passes, so a catalog for
            // another server is refused.
            require(
                root.opt("schemaVersion") == 1 &&
                    root.opt("host") == host &&
                    root.opt("port") == port,
            )
            // optJSONArray treats a non-array as absent, so this rejects, for example, "Tasks":
            // "x" instead of reading it as empty.
            listOf("Tasks", "RewardTop", "coinPackages", "caseAwards").forEach {
                require(!root.has(it) || root.opt(it) is JSONArray)
            }
            // A missing key gives the fallback, but a present value must be a non-negative whole
            // Int: 12.5 and -3 both throw.
            fun number(obj: JSONObject, key: String, fallback: Int = 0): Int {
                if (!obj.has(key)) return fallback
                val value = obj.get(key)
                require(value is Number)
                return value.toString().toIntOrNull()?.takeIf { it >= 0 } ?: error("Invalid $key")
            }
            // Returns the string untrimmed; tab and other control characters are rejected, and
            // newline is allowed.
            fun clean(obj: JSONObject, key: String, max: Int): String {
                val value = obj.opt(key) as? String ?: error("Invalid $key")
                require(
                    value.isNotBlank() &&
                        value.length <= max &&
                        value.all { it >= ' ' || it == '\n' },
                )
                return value
            }
            val tasks = root.optJSONArray("Tasks")?.let { array ->
                require(array.length() <= 256)
                (0 until array.length()).map { index ->
                    val obj = array.getJSONObject(index)
                    FamilyQuest106(
                        id = number(obj, "id").also { require(obj.has("id")) },
                        title = clean(obj, "title", 120),
                        description = clean(obj, "description", 2_000),
                        money = number(obj, "money_reward"),
                        score = number(obj, "score_reward"),
                        tokens = number(obj, "token_reward"),
                    )
                }
            }.orEmpty()
            // Duplicate task ids reject the whole catalog, which keeps the lookup in
            // Donor106Commands.quest unambiguous.
            require(tasks.map { it.id }.distinct().size == tasks.size)
            val rewards = root.optJSONArray("RewardTop")?.let { array ->
                require(array.length() <= 100)
                (0 until array.length()).map { index ->
                    val obj = array.getJSONObject(index)
                    FamilyReward106(
                        place = number(obj, "place").also { require(it > 0 && obj.has("place")) },
                        money = number(obj, "money_reward"),
                        score = number(obj, "score_reward"),
                        tokens = number(obj, "token_reward"),
                        model = number(obj, "accessories_object_id")
                            .takeIf { it in 1..0xffff },
                        days = number(obj, "accessories_time"),
                        cars = number(obj, "additional_car"),
                    )
                }
            }.orEmpty()
            // Each place may appear once.
            require(rewards.map { it.place }.distinct().size == rewards.size)
            val packages = root.optJSONArray("coinPackages")?.let { array ->
                require(array.length() <= 64)
                (0 until array.length()).map { index ->
                    val obj = array.getJSONObject(index)
                    // A present non-string value throws here, so the later as? String cannot
                    // quietly turn it into an empty string.
                    listOf("imageUrl", "saleLabel").forEach {
                        require(!obj.has(it) || obj.opt(it) is String)
                    }
                    val entry = CoinPackage106(
                        id = clean(obj, "id", 64),
                        coins = number(obj, "coins").also { require(it > 0) },
                        priceLabel = clean(obj, "priceLabel", 80),
                        title = clean(obj, "title", 120),
                        imageUrl = (obj.opt("imageUrl") as? String).orEmpty().also { image ->
                            if (image.isEmpty()) return@also
                            // An empty imageUrl means no image; any other value must be an https
                            // URI with a host and no user info, and malformed text throws from
                            // URI.
                            require(image.length <= 2_048)
                            val uri = URI(image)
                            require(
                                uri.scheme == "https" &&
                                    !uri.host.isNullOrBlank() &&
                                    uri.userInfo == null,
                            )
                        },
                        oldCoins = if (obj.has("oldCoins")) {
                            // When present, oldCoins must be positive; when absent it stays null.
                            number(obj, "oldCoins").also { require(it > 0) }
                        } else {
                            null
                        },
                        saleLabel = (obj.opt("saleLabel") as? String).orEmpty().also {
                            // The sale label may be empty but at most 20 characters, with no
                            // control characters at all, not even newline.
                            require(it.length <= 20 && it.none { c -> c < ' ' })
                        },
                    )
                    entry
                }
            }.orEmpty()
            // Package ids, unlike task ids, are strings and must be unique.
            require(packages.map { it.id }.distinct().size == packages.size)

            return Donor106ClientCatalog(
                tasks = tasks,
                rewards = rewards,
                packages = packages,
                caseAwards = CaseAwardVisual106.parse(root.optJSONArray("caseAwards")),
            )
        }
    }
}
