/*
 * Immutable record pairing an integer kind and value with a display title.
 */
package com.lorneto.launcher.core.game

data class AdminPlayerInfo(
    val kind: Int,
    val title: String,
    val value: Int,
)
