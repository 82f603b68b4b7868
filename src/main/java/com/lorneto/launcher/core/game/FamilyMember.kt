/*
 * A family member's name with its required numeric rank and status codes.
 */
package com.lorneto.launcher.core.game

data class FamilyMember(
    val name: String,
    val rank: Int,
    val status: Int
)
