/*
 * Closed set of admin tool actions, so a when over it can be exhaustive without an else branch.
 */
package com.lorneto.launcher.core.game

sealed interface AdminToolsAction {
    data object Templates : AdminToolsAction

    data class PlayerButton(val id: Int) : AdminToolsAction

    data class ApplyTemplate(val id: Int, val target: Int) : AdminToolsAction
}
