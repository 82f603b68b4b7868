/*
 * Lets a model preview be requested by calling the renderer like a function, returning the
 * activity's AutoCloseable handle.
 */
package com.lorneto.launcher.game

import android.graphics.Bitmap
import com.lorneto.launcher.core.game.GamePreview

internal class PreviewRenderer(private val activity: GameActivity) {
    operator fun invoke(preview: GamePreview, onRendered: (Bitmap?) -> Unit): AutoCloseable = activity.renderModelPreview(preview, onRendered)
}
