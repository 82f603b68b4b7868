/*
 * Pairs a numeric choice id with the title shown for it.
 */
package com.lorneto.launcher.core.game

data class GuiChoice(val id: Int, val title: String)
