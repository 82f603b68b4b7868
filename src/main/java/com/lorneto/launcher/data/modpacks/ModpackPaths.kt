/*
 * Decides which relative resource paths a modpack may write and turns them into files under the
 * game root. allowed checks the text only: length, characters, segment rules, one of six roots and
 * a media or texture extension. resolve adds allowed on top of resolveBase, which checks only the
 * "files/" prefix and segment rules, then rejects symbolic links on the root and on every segment.
 * It also requires the canonical result to stay inside the canonical root.
 */
package com.lorneto.launcher.data.modpacks

import java.io.File
import java.nio.file.Files

object ModpackPaths {
    private val extensions = setOf(
        "btx", "tmb", "txd", "dat", "toc", "dff", "col", "png", "jpg", "jpeg",
        "webp", "bmp", "mp4", "webm", "ogg", "mp3", "wav", "m4a",
    )

    // Checks a resource path against the allowed roots and extensions.
    fun allowed(path: String): Boolean {
        val value = path.lowercase()
        // Root and extension are compared in lowercase, but these syntax checks use the path as
        // given.
        if (path.length !in 1..240 || !Regex("[A-Za-z0-9_./-]+").matches(path)) {
            return false
        }
        if (path.split('/').any { it.isEmpty() || it == "." || it == ".." || it.startsWith('.') }) {
            return false
        }
        val root =
            listOf(
                "files/textures/",
                "files/mesh/",
                "files/resources/images/",
                "files/resources/video/",
                "files/audio/samples/",
                "files/audio/audiostream/",
            ).any { value.startsWith(it) }
        if (!root) {
            return false
        }
        if (value.substringAfterLast('.', "") !in extensions) {
            // Files under textures may instead end in a numeric suffix. For example,
            // "files/textures/a.txd.1" has extension "1" and passes, while "files/mesh/a.1" fails.
            return value.startsWith("files/textures/") && Regex("[a-z0-9_./-]+\\.[0-9]+").matches(value)
        }
        return true
    }

    fun resolve(root: File, path: String): File {
        require(allowed(path)) { "Запрещённый путь ресурса: $path" }
        return resolveBase(root, path)
    }

    fun resolveBase(root: File, path: String): File {
        require(
            path.startsWith("files/") &&
                Regex("[A-Za-z0-9_./-]+").matches(path) &&
                path.split('/').all { it.isNotEmpty() && it != "." && it != ".." && !it.startsWith('.') }
        )
        require(
            !Files.isSymbolicLink(root.toPath())
        ) { "Корень ресурсов является символической ссылкой" }
        val base = root.canonicalFile
        var target = base
        // Each step is checked separately because a symbolic link in any directory could redirect
        // the rest of the path outside the root. A segment that does not exist yet is not a link
        // and passes.
        path.split('/').forEach { segment ->
            target = File(target, segment)
            require(
                !Files.isSymbolicLink(target.toPath())
            ) { "Символическая ссылка в каталоге игры" }
        }
        val canonical = target.canonicalPath
        // Appending the separator stops a sibling such as "gamex" from matching a root named
        // "game". The returned file is the uncanonicalized path built from the canonical root.
        require(canonical.startsWith(base.path + File.separator)) { "Путь вне игры" }
        return target
    }
}
