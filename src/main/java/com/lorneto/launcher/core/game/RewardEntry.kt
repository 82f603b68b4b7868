package com.lorneto.launcher.core.game

/** One BP tier or marketplace item. */
data class RewardEntry(
    val id: Int,
    val name: String,
    val type: Int,
    val image: Int,
    val skin: Int,
    val days: Int,
    val spray: Int,
    val rarity: Int,
    val count: Int,
    val plates: List<String>,
)
