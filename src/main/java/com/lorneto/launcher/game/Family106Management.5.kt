package com.lorneto.launcher.game

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorneto.launcher.core.game.FamilyMenuState
import com.lorneto.launcher.core.game.FamilyPage

/**
 * Adds category tabs, a level panel and, conditionally, the upgrade button as list items.
 */
private fun LazyListScope.buildUpgrades(
    state: FamilyMenuState,
    upgradeCategoryIcons: List<Int>,
    selectedUpgradeCategory: MutableIntState,
    upgradeCategories: List<String>,
    onAction: (String) -> Unit,
) {
    item {
        categoryTabsItem(upgradeCategoryIcons, selectedUpgradeCategory, upgradeCategories, state)
    }
    // getOrNull gives null when the selected index has no entry in upgradeLevels. The panel then
    // shows "—" with no filled segments, and the leader button is hidden.
    val upgradeLevel = state.upgradeLevels.getOrNull(selectedUpgradeCategory.read())
    item {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(family106Notice, RoundedCornerShape(5.dp))
                .padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // For example, level 3 shows "Уровень 3 / 7" with three of seven segments filled.
            Text("Уровень ${upgradeLevel ?: "—"} / 7", color = donateGold, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.fillMaxWidth()) {
                // One segment per level, filled up to the current level
                repeat(7) { index ->
                    Box(
                        Modifier
                            .weight(1f)
                            .height(12.dp)
                            .background(
                                if (upgradeLevel != null && index < upgradeLevel) donateRed else Color(0xFF4D5877),
                                RoundedCornerShape(2.dp),
                            ),
                    )
                }
            }
            Text("Стоимость улучшения определяет сервер.", color = Color.LightGray, fontSize = 12.sp)
        }
    }
    // Only a leader with a known level for this category gets the upgrade button.
    if (state.leader && upgradeLevel != null) {
        item {
            // Level 7 is the cap: the title switches and the button is disabled. It is also
            // disabled while an action is pending or before the upgrades page has loaded.
            val actionTitle = if (upgradeLevel >= 7) "Максимальный уровень" else "Улучшить за деньги семьи"
            // Remembered per onAction and state object, so recompositions reuse one click lambda
            // instead of allocating a new one.
            val onUpgradeClick = remember(onAction, selectedUpgradeCategory) { { upgradeClick(onAction, selectedUpgradeCategory) } }
            Visual03Button(
                actionTitle,
                onUpgradeClick,
                Modifier
                    .fillMaxWidth()
                    .testTag("family-upgrade-${selectedUpgradeCategory.read()}"),
                enabled = state.pending == null && state.loaded.contains(FamilyPage.UPGRADES) && upgradeLevel < 7,
            )
        }
    }
}

private fun MutableIntState.read(): Int = intValue

private fun MutableIntState.write(value: Int) {
    intValue = value
}

private fun selectCategory(index: Int, selectedUpgradeCategory: MutableIntState) {
    selectedUpgradeCategory.write(index)
}
