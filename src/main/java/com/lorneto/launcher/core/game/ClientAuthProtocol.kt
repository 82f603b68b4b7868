/*
 * Builds and reads the JSON messages of a login and registration dialog. receive folds each
 * incoming server object into an immutable AuthGuiState and returns an AuthGuiUpdate holding the
 * next state (null closes the dialog) plus any objects to send at once. The builder functions make
 * the outgoing objects, and each one that takes text checks it against windows-1251 before
 * building.
 */
package com.lorneto.launcher.core.game

import org.json.JSONObject
import java.nio.charset.Charset

object ClientAuthProtocol {
    const val SCREEN = 38
    val charset: Charset = Charset.forName("windows-1251")
    val maleSkins = listOf(78, 79, 134, 136, 230, 158, 159, 71, 161)
    val femaleSkins = listOf(77, 135, 137, 212, 239, 218)

    /**
     * Branches are tried in order: "c"=1 closes; "o"=1, or a first "r" while closed, opens a fresh
     * state; any other object with no open dialog is dropped. For example, with no state,
     * {"r":1,"p":1} opens LOGIN with hasMail true and revision 1.
     */
    fun receive(current: AuthGuiState?, json: JSONObject): AuthGuiUpdate = when {
        json.optInt("c") == 1 -> AuthGuiUpdate(null)
        json.optInt("o") == 1 || (current == null && json.has("r")) -> {
            val register = json.optInt("r", 0) == 0
            AuthGuiUpdate(
                AuthGuiState(
                    registration = register,
                    stage = if (register) AuthStage.PASSWORD else AuthStage.LOGIN,
                    hasMail = json.optInt("p", 0) != 0,
                    revision = (current?.revision ?: 0) + 1,
                ),
            )
        }
        // Stays closed, so stage objects that arrive before an open message have no effect.
        current == null -> AuthGuiUpdate(null)
        else -> {
            // Every server answer clears the pending state and bumps the revision.
            val next = current.copy(pending = false, message = null, revision = current.revision + 1)
            // An empty object acknowledges the current stage.
            when (
                val action = if (json.length() == 0) 0
                else json.optInt("t", -1)
            ) {
                // Action 0 moves the current stage forward.
                0 -> when (current.stage) {
                    // An empty object leads to SEX; a non-empty one with t=0 leads to INVITE and
                    // sends {"t":2,"s":"","r":0} at once.
                    AuthStage.PASSWORD -> if (json.length() == 0) {
                        next.copy(stage = AuthStage.SEX).let { AuthGuiUpdate(it) }
                    } else next.copy(stage = AuthStage.INVITE).let {
                        AuthGuiUpdate(it, listOf(JSONObject().put("t", 2).put("s", "").put("r", 0)))
                    }
                    AuthStage.INVITE -> AuthGuiUpdate(next.copy(stage = AuthStage.SEX))
                    AuthStage.SEX -> next.copy(stage = AuthStage.SKIN).let {
                        // Entering SKIN previews the first skin of the chosen sex, 78 for male and
                        // 77 for female.
                        AuthGuiUpdate(it, listOf(previewSkin((if (current.male) maleSkins else femaleSkins).first())))
                    }
                    AuthStage.RECOVERY_CODE -> AuthGuiUpdate(next.copy(stage = AuthStage.NEW_PASSWORD))
                    // Acknowledging these stages ends the dialog.
                    AuthStage.LOGIN, AuthStage.NEW_PASSWORD, AuthStage.PIN, AuthStage.AUTHENTICATOR ->
                        AuthGuiUpdate(null)
                    AuthStage.SKIN -> AuthGuiUpdate(next)
                }
                // Actions 1, 2 and 4 switch to a login-side stage, and 3 switches back to
                // registration at SEX, whatever the current stage is.
                1 -> AuthGuiUpdate(next.copy(registration = false, stage = AuthStage.PIN))
                2 -> AuthGuiUpdate(next.copy(registration = false, stage = AuthStage.AUTHENTICATOR))
                3 -> AuthGuiUpdate(next.copy(registration = true, stage = AuthStage.SEX))
                4 -> AuthGuiUpdate(next.copy(registration = false, stage = AuthStage.RECOVERY_CODE))
                else -> AuthGuiUpdate(next)
            }
        }
    }

    /**
     * A fresh encoder per call keeps CharsetEncoder state unshared. A five-character password
     * fails on length alone.
     */
    fun validPassword(value: String) = value.length in 6..16 && charset.newEncoder().canEncode(value) &&
        value.none { it.isISOControl() }

    fun registration(email: String, password: String): JSONObject {
        // Only the length and charset are checked, not the address format.
        require(email.length <= 64 && charset.newEncoder().canEncode(email))
        require(validPassword(password))
        return JSONObject().put("t", 1).put("s", email).put("p", password)
    }

    fun login(password: String, autoLogin: Boolean): JSONObject {
        require(validPassword(password))
        return JSONObject().put("t", 6).put("s", password).put("r", if (autoLogin) 1 else 0)
    }

    fun invite(nickname: String) = JSONObject().put("t", 4).put("s", nickname)
    fun sex(male: Boolean) = JSONObject().put("t", 3).put("r", if (male) 0 else 1)
    fun previewSkin(id: Int) = JSONObject().put("t", -1).put("i", id)
    fun chooseSkin(id: Int) = JSONObject().put("t", 5).put("r", id)
    fun requestRecovery(method: Int = 0) = JSONObject().put("t", 7).put("r", method)

    /**
     * Every recovery value must be 1 to 32 encodable characters. "tt" is taken from the stage, and
     * a stage with no recovery meaning throws IllegalStateException.
     */
    fun recovery(value: String, stage: AuthStage): JSONObject {
        require(value.isNotBlank() && value.length <= 32 && charset.newEncoder().canEncode(value))
        val type = when (stage) {
            AuthStage.RECOVERY_CODE -> 0
            AuthStage.PIN -> 1
            AuthStage.AUTHENTICATOR -> 2
            // A new password must also pass the password rules.
            AuthStage.NEW_PASSWORD -> 4.also { require(validPassword(value)) }
            else -> error("Not a recovery stage")
        }
        return JSONObject().put("t", 8).put("r", value).put("tt", type)
    }

    /**
     * receive treats the same "c":1 object as closing.
     */
    fun closed() = JSONObject().put("c", 1)
}
