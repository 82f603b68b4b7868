/*
 * Immutable preview settings: both colors default to 1, size to 256, and zoom and pose to null.
 */
package com.lorneto.launcher.core.game

data class GamePreview(
    val type: Int,
    val model: Int,
    val color1: Int = 1,
    val color2: Int = 1,
    val size: Int = 256,
    val zoom: Float? = null,
    val pose: GamePreviewPose? = null
)
