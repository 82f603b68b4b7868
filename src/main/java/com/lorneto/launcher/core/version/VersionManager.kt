/*
 * Validates and orders version strings made of dotted numbers with an optional hyphen pre-release
 * and plus build suffix. Build metadata never affects order. compare first ranks the numeric core,
 * then the pre-release identifiers. isNewer checks validity first, so it returns false where
 * compare would throw.
 */
package com.lorneto.launcher.core.version

import java.math.BigInteger

object VersionManager {
    private val pattern = Regex("[0-9]+(\\.[0-9]+)*(-[0-9A-Za-z-]+(\\.[0-9A-Za-z-]+)*)?(\\+[0-9A-Za-z-]+(\\.[0-9A-Za-z-]+)*)?")

    fun isValid(version: String): Boolean = version.length in 1..128 && pattern.matches(version)

    fun compare(first: String, second: String): Int {
        // Throws IllegalArgumentException on invalid input.
        require(isValid(first) && isValid(second))
        val a = core(first)
        val b = core(second)
        val max = maxOf(a.size, b.size)
        for (i in 0 until max) {
            // Missing parts count as zero, so 1.2 equals 1.2.0.
            val av = a.getOrNull(i) ?: BigInteger.ZERO
            val bv = b.getOrNull(i) ?: BigInteger.ZERO
            val c = av.compareTo(bv)
            if (c != 0) return c
        }
        // Pre-release identifiers: a version without one ranks higher
        val ap = first.substringBefore('+').substringAfter('-', "")
        val bp = second.substringBefore('+').substringAfter('-', "")
        if (ap == bp) return 0
        // For example, 1.0 against 1.0-rc returns 1 here.
        if (ap.isEmpty()) return 1
        if (bp.isEmpty()) return -1
        val aa = ap.split('.')
        val bb = bp.split('.')
        for (i in 0 until minOf(aa.size, bb.size)) {
            val x = aa[i]
            val y = bb[i]
            val c = when {
                // Numeric identifiers compare by value, so 2 is below 10, and rank below
                // alphanumeric ones.
                x.toBigIntegerOrNull() != null && y.toBigIntegerOrNull() != null -> x.toBigInteger().compareTo(y.toBigInteger())
                x.toBigIntegerOrNull() != null -> -1
                y.toBigIntegerOrNull() != null -> 1
                else -> x.compareTo(y)
            }
            if (c != 0) return c
        }
        // When shared identifiers tie, the longer list wins, so rc.1 beats rc.
        return aa.size.compareTo(bb.size)
    }

    /**
     * isValid has already ensured each core part is digits, so toBigInteger cannot fail here.
     */
    private fun core(v: String) = v.substringBefore('+').substringBefore('-').split('.').map { it.toBigInteger() }

    /**
     * Argument order matters: this is true only when remote sorts above installed.
     */
    fun isNewer(installed: String, remote: String) =
        isValid(installed) && isValid(remote) && compare(remote, installed) > 0
}
