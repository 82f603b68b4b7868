package com.lorneto.launcher.core.game

/**
 * valid() bounds are inclusive: rotX 360f or x -10f pass, while 360.5f or NaN fail.
 */
data class GamePreviewPose(
    val rotX: Float,
    val rotY: Float,
    val rotZ: Float,
    val x: Float = 0f,
    val y: Float = 0f,
    val z: Float = 0f
) {
    /**
     * Rotations must be finite and within ±360; translations finite and within ±10.
     */
    fun valid(): Boolean =
        listOf(rotX, rotY, rotZ).all { it.isFinite() && it in -360f..360f } &&
            listOf(x, y, z).all { it.isFinite() && it in -10f..10f }
}
