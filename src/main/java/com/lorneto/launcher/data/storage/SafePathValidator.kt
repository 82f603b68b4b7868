/*
 * Accepts only short, plain relative paths and resolves them so the canonical result lies strictly
 * inside the root.
 */
package com.lorneto.launcher.data.storage

import java.io.File

object SafePathValidator {
    fun isSafeRelative(path: String): Boolean {
        if (path.isBlank() || path.length > 512) return false
        if (path.startsWith('/') || path.contains('\\') || path.contains(':') || path.contains('%')) return false
        if (path.any { it.code < 32 || it.code == 127 }) return false
        // Empty segments fail, so a//b and a trailing slash are rejected.
        return path.split('/').all { it.isNotBlank() && it != "." && it != ".." && it == it.trim() }
    }

    fun resolve(root: File, path: String): File? {
        if (!isSafeRelative(path)) return null
        return runCatching {
            val canonicalRoot = root.canonicalFile
            val candidate = File(canonicalRoot, path).canonicalFile
            // Requiring the separator rejects the root itself and siblings such as rootX.
            candidate.takeIf { candidate.path.startsWith(canonicalRoot.path + File.separator) }
        }.getOrNull()
    }
}
