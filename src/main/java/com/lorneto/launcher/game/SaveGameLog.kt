/*
 * Writes the game session log to the document at the given Uri.
 */
package com.lorneto.launcher.game

import android.net.Uri
import com.lorneto.launcher.core.game.GameSessionLog

internal suspend fun GameActivity.saveGameLog(uri: Uri) {
    GameSessionLog.saveDocument(this, uri)
}
