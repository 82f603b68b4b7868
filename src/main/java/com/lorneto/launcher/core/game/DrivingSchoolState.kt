/*
 * Holds an immutable snapshot of the driving school screen: its stage, selected entry, question
 * progress, pass result and deadline, plus the revision, pending and message fields that
 * DonorGuiState requires.
 */
package com.lorneto.launcher.core.game

/**
 * Because screen is declared in the body rather than the constructor, it is left out of equals,
 * hashCode, toString and copy, so every instance reports 37.
 */
data class DrivingSchoolState(
    val statuses: List<Int>,
    val prices: List<Int>,
    val stage: SchoolStage = SchoolStage.SELECT,
    val selected: Int? = null,
    val total: Int = 0,
    val number: Int = 0,
    val questionId: Int? = null,
    val correct: Int = 0,
    val passed: Boolean? = null,
    override val revision: Int = 0,
    override val pending: Int? = null,
    override val message: String? = null,
    val deadlineElapsed: Long? = null,
) : DonorGuiState {
    // Screen id of the driving school GUI
    override val screen: Int = 37
}
