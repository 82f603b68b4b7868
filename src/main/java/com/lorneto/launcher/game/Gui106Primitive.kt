/*
 * Holds one shape's fill, radius, top and bottom values and optional stroke.
 */
package com.lorneto.launcher.game

data class Gui106Primitive(val fill: Long, val radius: Float, val top: Float = 0f, val bottom: Float = 0f, val stroke: Long? = null, val width: Float = 0f, val strokePx: Boolean = false)
