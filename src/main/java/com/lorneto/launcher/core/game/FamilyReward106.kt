/*
 * Holds integer amounts tied to a place; only model is nullable, so readers must handle its
 * absence.
 */
package com.lorneto.launcher.core.game

data class FamilyReward106(
    val place: Int,
    val money: Int,
    val score: Int,
    val tokens: Int,
    val model: Int?,
    val days: Int,
    val cars: Int,
)
