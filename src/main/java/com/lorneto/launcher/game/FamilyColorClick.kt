/*
 * Binds an id to a callback and sends FamilyAction.Color(id) each time it is invoked.
 */
package com.lorneto.launcher.game

import com.lorneto.launcher.core.game.FamilyAction

internal class FamilyColorClick(
    private val onAction: (FamilyAction) -> Unit,
    private val id: Int,
) : () -> Unit {
    override fun invoke() = onAction(FamilyAction.Color(id))
}
