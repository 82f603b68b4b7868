/*
 * Keeps a nickname in app SharedPreferences; reads return an empty string when none is stored, and
 * saves are applied asynchronously.
 */
package com.lorneto.launcher.data.local

import android.content.Context

class NicknameStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences("yankyzz_launcher", Context.MODE_PRIVATE)
    fun read(): String = preferences.getString(KEY_NICKNAME, "").orEmpty()
    fun save(nickname: String) { preferences.edit().putString(KEY_NICKNAME, nickname).apply() }
    private companion object { const val KEY_NICKNAME = "nickname" }
}
