/*
 * Immutable value holder pairing a numeric id with notice text and its author.
 */
package com.lorneto.launcher.core.game

data class FamilyNotice(val id: Int, val text: String, val author: String)
