package com.lorneto.launcher.ui.home

/**
 * The nickname "Name_Surname" split at its first underscore into the two home-screen fields.
 * An empty surname joins back to the first name alone.
 */
internal data class NicknameParts(val first: String, val last: String) {
    fun joined(): String = if (last.isEmpty()) first else "${first}_$last"

    companion object {
        fun from(nickname: String): NicknameParts =
            NicknameParts(nickname.substringBefore('_'), nickname.substringAfter('_', ""))
    }
}
