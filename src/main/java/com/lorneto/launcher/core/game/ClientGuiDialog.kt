/*
 * Immutable data for a client GUI dialog: style, caption, info and two labels.
 */
package com.lorneto.launcher.core.game

data class ClientGuiDialog(
    val style: Int,
    val caption: String,
    val info: String,
    val left: String,
    val right: String,
)
