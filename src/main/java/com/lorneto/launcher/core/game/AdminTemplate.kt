/*
 * Immutable template with an id, title and reason text. The time value may be null.
 */
package com.lorneto.launcher.core.game

data class AdminTemplate(
    val id: Int,
    val title: String,
    val reason: String,
    val time: Int?,
)
