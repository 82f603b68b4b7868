package com.lorneto.launcher.game

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.util.LruCache
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * Shared memory cache of the decoded GUI bitmaps (donate artwork), sized from the app's memory
 * class, and the dispatcher their decoding runs on.
 */
internal object GuiBitmapMemory {
    val decodeDispatcher: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(2)

    @Volatile
    private var cache: LruCache<String, Bitmap>? = null

    fun initialize(context: Context) {
        if (cache != null) return
        synchronized(this) {
            if (cache != null) return
            // An eighth of the app's heap, in KiB.
            val memoryClass = (context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.memoryClass ?: 64
            cache = object : LruCache<String, Bitmap>(memoryClass * 1024 / 8) {
                override fun sizeOf(key: String, value: Bitmap): Int = (value.byteCount / 1024).coerceAtLeast(1)
            }
        }
    }

    fun getOrLoad(key: String, load: () -> Bitmap?): Bitmap? {
        val memory = cache ?: return load()
        memory.get(key)?.let { return it }
        return load()?.also { memory.put(key, it) }
    }
}
