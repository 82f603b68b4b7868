/*
 * Turns a JSON array of case award visuals into checked records, and builds a RewardEntry from a
 * record and a CaseAward. parse throws instead of skipping bad items: any out-of-range field,
 * wrong type or repeated case and award pair fails the whole array. matches compares case id,
 * award id, name and spray. reward then combines the award's own fields with this record's type,
 * internal id, count and rarity.
 */
package com.lorneto.launcher.core.game

import org.json.JSONArray
import org.json.JSONObject

data class CaseAwardVisual106(
    val caseId: Int, val awardId: Int, val name: String, val type: Int, val internalId: Int,
    val count: Int, val rarity: Int, val spray: Int,
) {
    fun matches(targetCaseId: Int, award: CaseAward): Boolean =
        caseId == targetCaseId && awardId == award.id && name == award.name && spray == award.spray

    /**
     * Count goes in the fifth slot only for type 11 with internalId 134 and is -1 otherwise; the
     * ninth slot is 1 for type 5 or that pair, else count, so type 5 with count 3 gives -1 and 1.
     */
    fun reward(award: CaseAward): RewardEntry = RewardEntry(
        award.id, award.name, type, internalId, if (type == 11 && internalId == 134) count else -1, 0,
        award.spray, rarity, if (type == 5 || type == 11 && internalId == 134) 1 else count, emptyList(),
    )

    companion object {
        fun parse(array: JSONArray?): List<CaseAwardVisual106> {
            if (array == null) return emptyList()
            // Caps input at 4096 items before any item is read.
            require(array.length() <= 4096)
            // Reads a numeric field that must be an integer within the given range.
            fun JSONObject.int(key: String, range: IntRange): Int {
                val raw = get(key)
                require(raw is Number)
                // A non-integral number fails here, since 7.0 prints as "7.0" and toIntOrNull
                // gives null, as does a value outside Int.
                return raw.toString().toIntOrNull()?.takeIf { it in range } ?: error("Invalid $key")
            }
            // Each (caseId, awardId) pair may appear only once; add returns false on a repeat and
            // the require below throws.
            val seen = linkedSetOf<Pair<Int, Int>>(); val result = ArrayList<CaseAwardVisual106>(10)
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                val caseId = item.int("caseId", 1..128)
                val awardId = item.int("awardId", 1..Int.MAX_VALUE)
                require(seen.add(caseId to awardId)); val name = item.get("name") as? String ?: error("Invalid award name")
                require(name.isNotBlank() && name.length <= 80 && name.all { it >= ' ' })
                val type = item.int("type", 1..255); val internalId = item.int("internalId", 0..65535)
                val count = item.int("count", 0..Int.MAX_VALUE)
                // These type-specific checks run only after the generic range checks have passed.
                if (type == 5) require(internalId > 0)
                if (type == 11 && internalId == 134) require(count in 0..65_535)
                result += CaseAwardVisual106(
                    caseId, awardId, name, type, internalId, count,
                    item.int("rarity", 1..5), item.int("spray", 0..Int.MAX_VALUE),
                )
            }
            return result
        }
    }
}
