package com.lorneto.launcher.game

import android.graphics.Bitmap
import android.util.LruCache
import com.lorneto.launcher.core.game.GamePreview

// Capacity and entry sizes are measured in kilobytes.
internal class PreviewCache : LruCache<GamePreview, Bitmap>(6144) {
    /**
     * Sizes are in whole kilobytes, minimum 1; a 1 MB bitmap takes 1024 of 6144.
     */
    override fun sizeOf(key: GamePreview, value: Bitmap): Int = (value.byteCount / 1024).coerceAtLeast(1)
}
