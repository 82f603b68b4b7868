/*
 * Turns a server JSON object into a ClientGuiDialog, returning null when the numeric id or any of
 * the four text fields is missing or out of range.
 */
package com.lorneto.launcher.core.game

import org.json.JSONObject

object ClientDialogProtocol {
    const val SCREEN = 10

    fun parse(json: JSONObject): ClientGuiDialog? {
        val id = json.opt("i")?.toString()?.toIntOrNull()
            ?.takeIf { it in 0..5 } ?: return null
        // The return inside map leaves parse itself, because map is inline.
        val fields = listOf("c", "s", "l", "r").map { key ->
            (json.opt(key) as? String)?.takeIf { it.length <= 65_536 } ?: return null
        }
        return ClientGuiDialog(
            id,
            fields[0],
            fields[1],
            fields[2],
            fields[3]
        )
    }
}
