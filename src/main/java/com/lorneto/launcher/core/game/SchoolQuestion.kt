/*
 * Holds one question's numeric id, its text and its answer strings.
 */
package com.lorneto.launcher.core.game

data class SchoolQuestion(
    val id: Int,
    val text: String,
    val answers: List<String>
)
