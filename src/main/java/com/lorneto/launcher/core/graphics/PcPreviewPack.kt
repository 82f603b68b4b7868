/*
 * Checks a shader pack archive against a fixed SHA-256 digest and builds a GLSL ES 3.0 preview
 * program from four of its entries. Call read first: it limits the input size and returns the
 * checked bytes. fragment then unzips those bytes, cuts the FXAA helpers and the vignette body out
 * of their sources and splices them into a template. The shader tests the same bits as FXAA,
 * FILMIC and VIGNETTE, and vertex draws the full-screen triangle it runs over.
 */
package com.lorneto.launcher.core.graphics

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.security.MessageDigest
import java.util.zip.ZipInputStream

/** Проверяет пакет шейдеров по SHA-256 и собирает из него фрагментный GLSL-шейдер предпросмотра. */
object PcPreviewPack {
    const val EXTRA = "com.lorneto.launcher.PREVIEW_EFFECTS"
    /**
     * These bit flags are combined into an effects mask, and the shader tests bits 1, 2 and 4, so
     * ALL is 7.
     */
    const val FXAA = 1
    const val FILMIC = 2
    const val VIGNETTE = 4
    const val ALL = FXAA or FILMIC or VIGNETTE

    const val SHA256 = "c8cc655bcda2d30d588f2d5224fa641c08a44aef8954685708088da6c9dea659"

    fun read(input: InputStream): ByteArray {
        val bytes = input.readNBytesBounded(262_144)
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        val expected = SHA256.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        require(MessageDigest.isEqual(digest, expected)) { "Неизвестная версия shaders.bpc" }
        return bytes
    }

    /**
     * Reads to the end of the stream into memory. A chunk that would push the total past limit
     * fails, so a stream of exactly limit bytes passes and limit + 1 does not.
     */
    private fun InputStream.readNBytesBounded(limit: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        while (true) {
            val count = read(buffer)
            if (count < 0) return out.toByteArray()
            require(count > 0 && count <= limit - out.size()) { "Слишком большой пакет" }
            out.write(buffer, 0, count)
        }
    }

    fun fragment(bytes: ByteArray): String {
        // Keeps only the four sources the template needs and skips other entries. A repeated name
        // overwrites the earlier text.
        val entries = buildMap {
            ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
                while (true) {
                    val entry = zip.nextEntry ?: break
                    if (entry.name in setOf(
                            "ColorCorrectionCommon.glsl",
                            "Posteffects/Fxaa.fs",
                            "Posteffects/Tonemapping.fs",
                            "Posteffects/Vignette.fs",
                        )
                    ) {
                        put(
                            entry.name,
                            String(zip.readNBytesBounded(65_536), Charsets.UTF_8),
                        )
                    }
                    zip.closeEntry()
                }
            }
        }
        require(entries.size == 4)
        // Keeps the define's value and the helper functions up to main, and the template writes
        // the define name back in front of them.
        val fxaa = entries.getValue("Posteffects/Fxaa.fs")
            .substringAfter("#define FXAA_SPAN_MAX")
            .substringBefore("void main(void)")
        // Keeps the vignette main body from its brace up to the FRAGCOLOR write and renames v_tex0
        // to uv, so it can run inside edgeTint, which returns the color it declares.
        val vignette = entries.getValue("Posteffects/Vignette.fs")
            .substringAfter("void main(void)").substringAfter("{").substringBefore("FRAGCOLOR")
            .replace("v_tex0", "uv")
        // The template calls tonemapFilmic and fxaa and reads color, so a pack without these
        // markers fails here instead of at shader compile time.
        require("tonemapFilmic(hdr.rgb)" in entries.getValue("Posteffects/Tonemapping.fs"))
        require("vec3 fxaa" in fxaa)
        require("vec4 color" in vignette)
        // Works on premultiplied alpha: it divides by alpha, clamps, filters, then multiplies
        // back. A zero mask or a transparent texel returns the sample as is, which also avoids
        // dividing by zero. FILMIC blends in 40% of the tonemapped value, e.g. 0.5 and 0.3 give
        // 0.42.
        return """
            #version 300 es
            precision highp float;
            precision highp int;
            in highp vec2 uv;
            uniform sampler2D image;
            uniform int effects;
            out vec4 result;
            ${entries.getValue("ColorCorrectionCommon.glsl")}
            #define FXAA_SPAN_MAX $fxaa
            float pow2(float x) { return x*x; }
            vec4 edgeTint(vec2 uv, vec3 vignetteParams, vec4 vignetteColor) {
                $vignette
                return color;
            }
            void main() {
                vec4 sampleColor = texture(image, uv);
                if (effects == 0 || sampleColor.a <= 0.0) { result = sampleColor; return; }
                vec2 dims = vec2(textureSize(image, 0));
                vec2 stepSize = 1.0 / dims;
                vec3 premul = sampleColor.rgb;
                if ((effects & 1) != 0) premul = fxaa(vec4(uv, uv - stepSize * (0.5 + FXAA_SUBPIX_SHIFT)), image, stepSize);
                vec3 color = clamp(premul / sampleColor.a, 0.0, 1.0);
                if ((effects & 2) != 0) color = mix(color, tonemapFilmic(color), 0.4);
                if ((effects & 4) != 0) {
                    vec4 tint = edgeTint(uv, vec3(pow2(dims.x / dims.y), 1.6, -0.45), vec4(0.0,0.0,0.0,0.36));
                    color = mix(color, tint.rgb, tint.a);
                }
                result = vec4(clamp(color, 0.0, 1.0) * sampleColor.a, sampleColor.a);
            }
        """.trimIndent()
    }

    /**
     * Builds the triangle from gl_VertexID alone. Vertices 0, 1 and 2 give p = (0,0), (2,0) and
     * (0,2) and clip positions (-1,-1), (3,-1) and (-1,3), so uv spans 0 to 1 over the visible
     * area with no vertex buffer.
     */
    val vertex = """
        #version 300 es
        out highp vec2 uv;
        void main() {
            vec2 p = vec2((gl_VertexID << 1) & 2, gl_VertexID & 2);
            uv = p;
            gl_Position = vec4(2.0 * p - 1.0, 0.0, 1.0);
        }
    """.trimIndent()
}
