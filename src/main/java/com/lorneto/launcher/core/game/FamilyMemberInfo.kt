/*
 * Detailed member data in which rank is text, while rankId is optional and defaults to null.
 */
package com.lorneto.launcher.core.game

data class FamilyMemberInfo(
    val name: String,
    val skin: Int?,
    val level: Int?,
    val rank: String,
    val warnings: Int?,
    val phone: Int?,
    val mute: Int?,
    val rankId: Int? = null
)
