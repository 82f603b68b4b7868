/*
 * Pairs a name with an integer point total; equality and hashing cover both fields.
 */
package com.lorneto.launcher.core.game

data class FamilyRating(val name: String, val points: Int)
