/*
 * Keeps the effect mask in shared preferences and the shader pack as an atomic file in no-backup
 * storage. install checks a pack and test-renders it before writing it, and fragment checks the
 * stored bytes again on every load.
 */
package com.lorneto.launcher.core.graphics

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Color
import android.util.AtomicFile
import java.io.File
import java.io.InputStream

/** Хранит выбранные флаги эффектов и установленный пакет шейдеров. */
object PreviewEffectSettings {
    private fun pack(context: Context) = AtomicFile(File(context.noBackupFilesDir, "preview-shaders.bpc"))
    private fun preferences(context: Context) =
        context.getSharedPreferences("model-preview-effects", Context.MODE_PRIVATE)

    fun installed(context: Context) = pack(context).baseFile.isFile
    /**
     * Bits outside ALL are dropped on both read and write, e.g. saving 9 stores 1.
     */
    fun mask(context: Context): Int = preferences(context).getInt("effects", 0) and PcPreviewPack.ALL
    fun save(context: Context, mask: Int) =
        preferences(context).edit().putInt("effects", mask and PcPreviewPack.ALL).apply()

    fun fragment(context: Context): String =
        pack(context).openRead().use { PcPreviewPack.fragment(PcPreviewPack.read(it)) }

    fun install(context: Context, input: InputStream) {
        val bytes = PcPreviewPack.read(input)
        // Пробный прогон шейдера на маленьком bitmap перед сохранением пакета
        val probe = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
        try {
            // A pack whose shader fails to compile or render throws here, before anything is
            // written, so any pack already installed stays in place.
            PreviewGpu(PcPreviewPack.fragment(bytes)).use { gpu ->
                gpu.apply(probe, PcPreviewPack.ALL).recycle()
            }
        } finally {
            probe.recycle()
        }
        val store = pack(context)
        val out = store.startWrite()
        try {
            out.write(bytes)
            store.finishWrite(out)
        } catch (err: Throwable) {
            // Discards the unfinished temporary file, so the base file keeps its old content.
            store.failWrite(out)
            throw err
        }
    }
}
