package com.lorneto.launcher.game

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.lorneto.launcher.core.game.FamilyMenuState
import com.lorneto.launcher.core.game.FamilyPage

// Draws the family management page selected in the state; other pages draw nothing here.
@Composable
fun ColumnScope.Family106ManagementContent(
    s: FamilyMenuState,
    onAction: (com.lorneto.launcher.core.game.FamilyAction) -> Unit,
    onEdit: (com.lorneto.launcher.core.game.FamilyEdit) -> Unit,
) {
    when (s.page) {
        // Each page takes weight(1f), which needs the ColumnScope receiver, so it fills the column
        // height its siblings leave.
        FamilyPage.RATING -> Family106Rating(s, onAction, Modifier.weight(1f))
        // Only notices and ranks get onEdit, so only they can emit edits.
        FamilyPage.NOTICES -> Family106Notices(s, onAction, onEdit, Modifier.weight(1f))
        FamilyPage.UPGRADES -> Family106Upgrades(s, onAction, Modifier.weight(1f))
        FamilyPage.RANKS -> Family106Ranks(s, onAction, onEdit, Modifier.weight(1f))
        else -> Unit
    }
}
