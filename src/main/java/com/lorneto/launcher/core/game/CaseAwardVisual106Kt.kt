/*
 * Returns the first catalog visual matching the case id and award, or null.
 */
package com.lorneto.launcher.core.game

fun Donor106ClientCatalog.caseAward(caseId: Int, award: CaseAward): CaseAwardVisual106? =
    caseAwards.firstOrNull { it.matches(caseId, award) }
