/*
 * Throws IllegalArgumentException for any resource ResourceCloser cannot release.
 */
package com.lorneto.launcher.data.download

object UnsupportedResourceThrower {
    fun throwIllegalArgument(resource: Any?) {
        throw IllegalArgumentException()
    }
}
