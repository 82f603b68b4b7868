package com.lorneto.launcher.data.config

import com.lorneto.launcher.data.model.ServerDefinition
import org.json.JSONArray
import org.json.JSONObject

/**
 * servers.cfg holds one "[key]" section per server, followed by "name=value" lines with the keys
 * of servers.json (name, ip or host, port, maxonline...). Lines starting with '#' or ';' are
 * comments. The entries are checked like servers.json; any invalid entry yields an empty list.
 */
class CfgConfigParser(private val jsonParser: JsonConfigParser = JsonConfigParser()) {
    fun parseServers(text: String): List<ServerDefinition> {
        val servers = JSONArray()
        text.lineSequence().map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") && !it.startsWith(";") }
            .forEach { line ->
                if (line.startsWith("[") && line.endsWith("]")) {
                    servers.put(JSONObject().put("key", line.substring(1, line.length - 1).trim()))
                } else {
                    // Lines before the first section belong to no server and are skipped.
                    servers.optJSONObject(servers.length() - 1)
                        ?.put(line.substringBefore('=').trim(), line.substringAfter('=', "").trim())
                }
            }
        return jsonParser.parseServers(servers.toString())
    }
}
