/*
 * Value holder for scroll position, extent and scrollability, defaulting to non-scrollable.
 */
package com.lorneto.launcher.game

data class Donate106ScrollGeometry(
    val position: Float = 0f,
    val extent: Float = 1f,
    val scrollable: Boolean = false,
)
