/*
 * Carries a family edit; only rank must be passed, and the other fields have defaults.
 */
package com.lorneto.launcher.core.game

data class FamilyEdit(
    val rank: Int?,
    val initial: String = "",
    val tokenAmount: Boolean = false,
    val title: String? = null
)
