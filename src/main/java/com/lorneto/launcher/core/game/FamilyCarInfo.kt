/*
 * A family vehicle record: id and name are always set, while model, rank and status are nullable.
 */
package com.lorneto.launcher.core.game

data class FamilyCarInfo(
    val id: Int,
    val name: String,
    val model: Int?,
    val rank: Int?,
    val status: Int?
)
