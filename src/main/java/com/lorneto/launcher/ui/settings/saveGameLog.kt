/*
 * Passes the picked document Uri, which may be null, to GameSessionLog.saveDocument.
 */
package com.lorneto.launcher.ui.settings

import android.content.Context
import android.net.Uri

import com.lorneto.launcher.core.game.GameSessionLog

internal suspend fun saveGameLog(context: Context, uri: Uri?) {
    GameSessionLog.saveDocument(context, uri)
}
