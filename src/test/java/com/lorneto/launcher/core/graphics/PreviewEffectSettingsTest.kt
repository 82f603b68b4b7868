/*
 * Builds a shader pack zip in memory and checks two outcomes. install refuses a pack of unknown
 * version and leaves nothing installed. PcPreviewPack.fragment still builds a shader from the same
 * bytes and rejects a partial pack with IllegalArgumentException.
 */
package com.lorneto.launcher.core.graphics

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreviewEffectSettingsTest {
    @Test
    fun packWithOtherHashOrMissingEntryIsRefused() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Writes each name and text pair as its own zip entry; closing the ZipOutputStream
        // finishes the archive before the bytes are taken.
        val pack = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { zip ->
                mapOf(
                    "ColorCorrectionCommon.glsl" to "vec3 tonemapFilmic(vec3 c) { return c; }",
                    "Posteffects/Fxaa.fs" to "#define FXAA_SPAN_MAX 8.0\n#define FXAA_SUBPIX_SHIFT 0.25\nvec3 fxaa(vec4 p, sampler2D t, vec2 s) { return texture(t, p.xy).rgb; }\nvoid main(void) {}",
                    "Posteffects/Tonemapping.fs" to "void main(void) { tonemapFilmic(hdr.rgb); }",
                    "Posteffects/Vignette.fs" to "void main(void) { vec4 color = vec4(v_tex0, 0.0, 0.0); FRAGCOLOR = color; }",
                ).forEach { (name, text) -> zip.putNextEntry(ZipEntry(name)); zip.write(text.toByteArray()); zip.closeEntry() }
            }
        }.toByteArray()
        // runCatching keeps the exception so its message can be compared; the entries are well
        // formed, but the pack's version is not one install recognizes.
        val refused = runCatching { PreviewEffectSettings.install(app, pack.inputStream()) }.exceptionOrNull()
        assertEquals("Неизвестная версия shaders.bpc", refused?.message)
        // A refused install leaves installed reporting false.
        assertFalse(PreviewEffectSettings.installed(app))
        // The shader is built from the pack's four entries; a pack missing one is refused.
        assertTrue("vec3 fxaa" in PcPreviewPack.fragment(pack))
        // A zip holding only an empty Fxaa entry.
        val partial = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { zip -> zip.putNextEntry(ZipEntry("Posteffects/Fxaa.fs")); zip.closeEntry() }
        }.toByteArray()
        assertTrue(runCatching { PcPreviewPack.fragment(partial) }.exceptionOrNull() is IllegalArgumentException)
    }
}
