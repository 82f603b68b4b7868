/*
 * Holds one family car, whose rank and status may be null.
 */
package com.lorneto.launcher.core.game

data class FamilyCar(val id: Int, val name: String, val rank: Int?, val status: Int?)
