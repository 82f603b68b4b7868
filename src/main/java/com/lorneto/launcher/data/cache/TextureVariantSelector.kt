/*
 * Picks ASTC or ETC2 textures for the device. detect rejects devices below OpenGL ES 3.0, then
 * queryExtensions briefly makes an EGL context current on the IO thread to read the extension
 * list, and fromExtensions turns that list into a variant.
 */
package com.lorneto.launcher.data.cache

import android.app.ActivityManager
import android.content.Context
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLExt
import android.opengl.GLES20
import android.opengl.GLES30
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TextureVariantSelector(context: Context) {
    private val app = context.applicationContext

    suspend fun detect(): TextureVariant = withContext(Dispatchers.IO) {
        val config = app.getSystemService(ActivityManager::class.java)
            ?.deviceConfigurationInfo
        // reqGlEsVersion keeps the major version in its upper 16 bits, so 0x00030000 is ES 3.0; a
        // missing ActivityManager or configuration counts as 0 and fails the require with
        // IllegalArgumentException.
        val supportsGles30 = (config?.reqGlEsVersion ?: 0) >= 0x00030000
        require(supportsGles30) { "Клиент 16.21 требует OpenGL ES 3.0" }
        // A null list, meaning some EGL step failed, throws IllegalStateException rather than
        // falling back to ETC2.
        fromExtensions(queryExtensions() ?: error("Не удалось определить поддержку текстур OpenGL"))
    }

    // Creates a throwaway 1x1 pbuffer GLES 3 context just to read the extension list.
    private fun queryExtensions(): String? {
        val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        if (display == EGL14.EGL_NO_DISPLAY) return null
        val version = IntArray(2)
        // A failed initialize returns before the try block, so eglTerminate only runs on an
        // initialized display.
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) return null
        var surface = EGL14.EGL_NO_SURFACE
        var context = EGL14.EGL_NO_CONTEXT
        try {
            val attributes = intArrayOf(
                EGL14.EGL_RENDERABLE_TYPE, EGLExt.EGL_OPENGL_ES3_BIT_KHR,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE,
            )
            val configs = arrayOfNulls<EGLConfig>(1)
            val count = IntArray(1)
            if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) ||
                count[0] == 0
            ) return null
            val chosen = configs[0] ?: return null
            context = EGL14.eglCreateContext(
                display, chosen, EGL14.EGL_NO_CONTEXT,
                intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE), 0
            )
            if (context == EGL14.EGL_NO_CONTEXT) return null
            surface = EGL14.eglCreatePbufferSurface(
                display, chosen,
                intArrayOf(EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE), 0
            )
            if (surface == EGL14.EGL_NO_SURFACE ||
                !EGL14.eglMakeCurrent(display, surface, surface, context)
            ) return null
            val extensionCount = IntArray(1)
            GLES30.glGetIntegerv(GLES30.GL_NUM_EXTENSIONS, extensionCount, 0)
            // ES 3 lists extensions by index, so each is fetched with glGetStringi and joined with
            // spaces; a zero count falls back to the single-string query.
            return if (extensionCount[0] > 0) (0 until extensionCount[0]).joinToString(" ") {
                GLES30.glGetStringi(GLES30.GL_EXTENSIONS, it).orEmpty()
            } else {
                GLES20.glGetString(GLES20.GL_EXTENSIONS)
            }
        } finally {
            // Runs after every early return inside try, unbinding the context from this pooled
            // thread before destroying only what was created.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
            if (surface != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(display, surface)
            if (context != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(display, context)
            EGL14.eglTerminate(display)
        }
    }

    companion object {
        /**
         * Matches whole whitespace-separated tokens: null, an empty list or one naming only
         * GL_KHR_texture_compression_astc_hdr gives ETC2.
         */
        fun fromExtensions(extensions: String?): TextureVariant {
            val supported = extensions
                ?.split(Regex("\\s+"))
                ?.contains("GL_KHR_texture_compression_astc_ldr") == true
            return if (supported) TextureVariant.ASTC else TextureVariant.ETC2
        }
    }
}
