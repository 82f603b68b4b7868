/*
 * Holds fixed launch values and builds JSON strings for the client. serverPacket requires
 * validRequest to accept a GameLaunchRequest before encoding its endpoint, while rendererSettings
 * encodes graphics options alongside constant keys, independent of any request.
 */
package com.lorneto.launcher.core.game

import com.lorneto.launcher.core.validation.NicknameValidator
import com.lorneto.launcher.data.model.GameGraphicsSettings
import com.lorneto.launcher.data.model.ServerDefinition
import com.lorneto.launcher.data.model.ServerDefinitionValidator
import org.json.JSONObject

internal object Client1621Contract {
    const val VERSION = "16.21.0"
    const val NATIVE_BUILD = 1132
    const val DIAGNOSTIC_BUILD = "2026.11.12-connection-cases1"
    const val EXTRA_HOST = "com.lorneto.launcher.game.HOST"
    const val EXTRA_PORT = "com.lorneto.launcher.game.PORT"
    const val EXTRA_NICKNAME = "com.lorneto.launcher.game.NICKNAME"
    const val EXTRA_GRAPHICS = "com.lorneto.launcher.game.GRAPHICS"
    const val SERVER_SCREEN = 11
    /**
     * Kept as a list so the library load order is preserved.
     */
    val libraryLoadOrder = listOf("crypto", "ssl", "bass", "bass_aac", "Noesis", "blackrussia-client", "plugin")
    val requiredPaths = setOf("files/common.bpc", "files/gui.bpc")

    /**
     * Passes only if NicknameValidator returns null and a ServerDefinition built from the
     * request's IP and port satisfies ServerDefinitionValidator.
     */
    fun validRequest(request: GameLaunchRequest): Boolean =
        NicknameValidator.validate(request.nickname) == null && ServerDefinitionValidator.isValid(
            ServerDefinition("launch", "Selected", request.serverIp, request.serverPort, 1)
        )

    fun serverPacket(request: GameLaunchRequest): String {
        // Throws IllegalArgumentException for any request validRequest rejects.
        require(validRequest(request))
        // b and u are constant; only i and p come from the request.
        return JSONObject().put("b", 0).put("i", request.serverIp).put("p", request.serverPort).put("u", "").toString()
    }

    /**
     * With no argument, default GameGraphicsSettings are used.
     */
    fun rendererSettings(graphics: GameGraphicsSettings = GameGraphicsSettings()): String {
        // normalized() is recomputed per key; res, water, shad, refl and fps follow the input,
        // booleans becoming 1 or 0, and all other keys are constant.
        val value = JSONObject()
            .put("res", graphics.normalized().resolutionPercent)
                        .put("effect", 1)
            .put("water", if (graphics.normalized().water) 1 else 0)
            .put("shad", if (graphics.normalized().shadows) 1 else 0)
            .put("refl", if (graphics.normalized().reflections) 1 else 0)
            .put("dd", 1)
            .put("vegetation", 0)
            .put("ssaa", 0)
            .put("fps", graphics.normalized().fpsLimit)
                        .put("carcontrols", 0)
            .put("joysens", 1.0)
            .put("camSensX", 1.0)
            .put("camSensY", 1.0)
            .put("aimCamSensX", 1.0)
            .put("aimCamSensY", 1.0)
            .put("lookbehind", 1)
                        .put("effvolume", 100)
            .put("speakervol", 100)
            .put("mutemicro", 100)
            .put("showspeakers", 0)
            .put("showvoicechat", 0)
                        .put("hudVersion", 1)
            .put("chatVersion", 1)
            .put("keyboardVersion", 0)
            .put("censoredRadio", 0)
                        .put("apiUrl", "").put("apiUserName", "").put("apiPassword", "")
            .put("apiBackupUrl", "").put("apiBackupUserName", "").put("apiBackupPassword", "")
                        .put("apiUserAgent", "YankyzzLauncher")
            .toString()
        // The UTF-8 encoding must stay under 1024 bytes or require throws.
        require(value.toByteArray().size < 1024)
        return value
    }
}
