/*
 * Runs PreviewGpu on one lazily created worker thread and hands results back on the main thread,
 * where submit and its callbacks run. A 1.8-second timeout races the worker, and whichever reaches
 * the main thread first delivers. A timeout or any GPU or pack failure sets disabled, after which
 * bitmaps are passed through unchanged.
 */
package com.lorneto.launcher.core.graphics

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/** Применяет эффекты предпросмотра в фоновом потоке; при ошибке GPU или пакета возвращает исходный bitmap. */
class PreviewEffects(private val context: Context, private val mask: Int) : AutoCloseable {
    private var closed = false

    @Volatile private var disabled = false
    private val worker: Lazy<ExecutorService> = lazy { Executors.newSingleThreadExecutor() }
    /**
     * Created on first use and touched only on the worker thread, including when it is closed.
     */
    private var gpu: PreviewGpu? = null
    private val main = Handler(Looper.getMainLooper())

    fun submit(bitmap: Bitmap?, accept: (Bitmap?) -> Unit) {
        check(Looper.myLooper() == Looper.getMainLooper())
        if (closed) return
        if (mask == 0 || bitmap == null || disabled) { accept(bitmap); return }
        val delivered = AtomicBoolean(false)
        val timeout = Runnable {
            if (!closed && delivered.compareAndSet(false, true)) {
                disabled = true
                accept(bitmap)
            }
        }
        main.postDelayed(timeout, 1_800)
        worker.value.execute {
            val out = try {
                (gpu ?: PreviewGpu(PreviewEffectSettings.fragment(context)).also { gpu = it })
                    .apply(bitmap, mask)
            } catch (_: Exception) { disabled = true; bitmap } catch (_: LinkageError) { disabled = true; bitmap }
            main.post {
                main.removeCallbacks(timeout)
                // A late result that lost to the timeout or to close is recycled unless it is the
                // input bitmap itself.
                if (!closed && delivered.compareAndSet(false, true)) accept(out)
                else if (out !== bitmap) out.recycle()
            }
        }
    }

    override fun close() {
        closed = true
        main.removeCallbacksAndMessages(null)
        if (worker.isInitialized()) {
            // Closing the GPU is queued behind pending work on the same thread, then the executor
            // shuts down.
            worker.value.execute { gpu?.close(); gpu = null }
            worker.value.shutdown()
        }
    }
}
