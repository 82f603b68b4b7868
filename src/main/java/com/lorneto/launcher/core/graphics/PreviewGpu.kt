/*
 * Runs a caller-supplied fragment shader over bitmaps without any on-screen surface. The
 * constructor sets up an EGL display and an ES 3.0 context that is current on a 1x1 pbuffer, then
 * builds a linked program. apply makes that context current on the calling thread and draws the
 * source bitmap into a framebuffer texture of the same size. It then reads the result back as a
 * new ARGB_8888 bitmap. Textures and framebuffers live for a single apply call, while the program
 * and context last until close.
 */
package com.lorneto.launcher.core.graphics

import android.graphics.Bitmap
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLExt
import android.opengl.GLES30
import android.opengl.GLUtils
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Offscreen GLES 3.0 context that runs the preview fragment shader over a bitmap. */
class PreviewGpu(fragment: String) : AutoCloseable {
    private val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
    private val context: android.opengl.EGLContext
    private val surface: android.opengl.EGLSurface
    private val program: Int

    init {
        // eglInitialize writes the major and minor version into version[0] and version[1]; nothing
        // reads them afterwards.
        check(display != EGL14.EGL_NO_DISPLAY) { "No EGL display" }
        val version = IntArray(2)
        check(EGL14.eglInitialize(display, version, 0, version, 1)) { "eglInitialize failed" }
        val configs = arrayOfNulls<EGLConfig>(1)
        val count = IntArray(1)
        // Asking for 8 bits per RGBA channel lets the readback in apply be copied straight into an
        // ARGB_8888 bitmap; EGL_NONE ends the list.
        val attributes = intArrayOf(
            EGL14.EGL_RENDERABLE_TYPE, EGLExt.EGL_OPENGL_ES3_BIT_KHR,
            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
            EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_NONE,
        )
        check(EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) && count[0] > 0) { "No GLES 3.0 config" }
        // Client version 3 matches the GLES30 calls and the ES3 renderable bit chosen above.
        context = EGL14.eglCreateContext(
            display, configs[0], EGL14.EGL_NO_CONTEXT,
            intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE), 0,
        )
        check(context != EGL14.EGL_NO_CONTEXT) { "eglCreateContext failed" }
        // The 1x1 pbuffer exists only so the context can be made current; all drawing goes to the
        // framebuffer built in apply, so this size never limits the output.
        surface = EGL14.eglCreatePbufferSurface(
            display, configs[0], intArrayOf(EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE), 0,
        )
        check(surface != EGL14.EGL_NO_SURFACE) { "eglCreatePbufferSurface failed" }
        // From here on the context and surface exist, so any failure, including a shader compile
        // or link error, destroys them before the exception leaves the constructor.
        try {
            check(EGL14.eglMakeCurrent(display, surface, surface, context)) { "eglMakeCurrent failed" }
            program = GLES30.glCreateProgram()
            val shaders = listOf(
                shader(GLES30.GL_VERTEX_SHADER, PcPreviewPack.vertex),
                shader(GLES30.GL_FRAGMENT_SHADER, fragment),
            )
            shaders.forEach { GLES30.glAttachShader(program, it) }
            GLES30.glLinkProgram(program)
            // Deleting the shaders right after linking only flags them; they stay attached to the
            // program and are freed with it in close.
            shaders.forEach { GLES30.glDeleteShader(it) }
            val linked = IntArray(1)
            GLES30.glGetProgramiv(program, GLES30.GL_LINK_STATUS, linked, 0)
            // A failed link throws IllegalStateException carrying the driver's program info log.
            check(linked[0] != 0) { GLES30.glGetProgramInfoLog(program) }
        } catch (e: Throwable) {
            releaseContext()
            throw e
        }
    }

    /**
     * Compiles one stage; a compile error throws with the shader info log as its message, and the
     * constructor's catch then releases the context.
     */
    private fun shader(type: Int, source: String): Int {
        val shader = GLES30.glCreateShader(type)
        GLES30.glShaderSource(shader, source)
        GLES30.glCompileShader(shader)
        val compiled = IntArray(1)
        GLES30.glGetShaderiv(shader, GLES30.GL_COMPILE_STATUS, compiled, 0)
        check(compiled[0] != 0) { GLES30.glGetShaderInfoLog(shader) }
        return shader
    }

    /** Draws bitmap through the shader with the given effect mask and returns a new bitmap. */
    fun apply(bitmap: Bitmap, mask: Int): Bitmap {
        // An EGL context can be current on only one thread at a time, so this fails while another
        // thread holds it; making it current on each call lets apply run on whichever thread calls
        // it next.
        check(EGL14.eglMakeCurrent(display, surface, surface, context)) { "eglMakeCurrent failed" }
        // textures[0] holds the source bitmap and textures[1] the render target; both, and the
        // framebuffer, are deleted in finally even when a check throws.
        val textures = IntArray(2)
        GLES30.glGenTextures(2, textures, 0)
        val framebuffer = IntArray(1)
        GLES30.glGenFramebuffers(1, framebuffer, 0)
        try {
            GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textures[0])
            // Linear filtering with edge clamping keeps samples near the border from wrapping to
            // the opposite edge.
            GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR)
            GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR)
            GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE)
            GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE)
            GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, bitmap, 0)
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textures[1])
            // Null data allocates an RGBA8 image of the bitmap's size without uploading anything;
            // the draw fills it.
            GLES30.glTexImage2D(
                GLES30.GL_TEXTURE_2D, 0, GLES30.GL_RGBA8, bitmap.width, bitmap.height, 0,
                GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, null,
            )
            GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, framebuffer[0])
            GLES30.glFramebufferTexture2D(
                GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, textures[1], 0,
            )
            check(GLES30.glCheckFramebufferStatus(GLES30.GL_FRAMEBUFFER) == GLES30.GL_FRAMEBUFFER_COMPLETE) { "Framebuffer incomplete" }
            // The viewport matches the target texture, so the draw covers every pixel of it.
            GLES30.glViewport(0, 0, bitmap.width, bitmap.height)
            GLES30.glUseProgram(program)
            GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textures[0])
            GLES30.glUniform1i(GLES30.glGetUniformLocation(program, "image"), 0)
            GLES30.glUniform1i(GLES30.glGetUniformLocation(program, "effects"), mask)
            // No vertex attributes are enabled or bound, so the three vertex positions come from
            // the vertex shader alone.
            GLES30.glDrawArrays(GLES30.GL_TRIANGLES, 0, 3)
            // Four bytes per pixel: a 256 x 128 bitmap needs 131072 bytes.
            val pixels = ByteBuffer.allocateDirect(bitmap.width * bitmap.height * 4).order(ByteOrder.nativeOrder())
            GLES30.glReadPixels(0, 0, bitmap.width, bitmap.height, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, pixels)
            // glGetError reports a flag raised by any GL call since the last query, so a failure
            // anywhere in this draw surfaces here.
            check(GLES30.glGetError() == GLES30.GL_NO_ERROR) { "GLES error" }
            // copyPixelsFromBuffer reads from the buffer's current position, so the position is
            // set back to zero first.
            pixels.rewind()
            return Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
                .apply { copyPixelsFromBuffer(pixels) }
        } finally {
            GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0)
            GLES30.glDeleteFramebuffers(1, framebuffer, 0)
            GLES30.glDeleteTextures(2, textures, 0)
        }
    }

    /**
     * The program belongs to this context, so the context is made current before the program is
     * deleted.
     */
    override fun close() {
        EGL14.eglMakeCurrent(display, surface, surface, context)
        GLES30.glDeleteProgram(program)
        releaseContext()
    }

    /**
     * Unbinds the context from this thread before destroying it, then releases EGL's per-thread
     * state; the display itself stays initialized.
     */
    private fun releaseContext() {
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
        EGL14.eglDestroySurface(display, surface)
        EGL14.eglDestroyContext(display, context)
        EGL14.eglReleaseThread()
    }
}
