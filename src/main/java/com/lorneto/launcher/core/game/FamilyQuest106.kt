/*
 * Immutable record of an id, title and description plus three integer amounts, compared by value.
 */
package com.lorneto.launcher.core.game

data class FamilyQuest106(
    val id: Int,
    val title: String,
    val description: String,
    val money: Int,
    val score: Int,
    val tokens: Int,
)
