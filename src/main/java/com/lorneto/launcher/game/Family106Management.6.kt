package com.lorneto.launcher.game

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorneto.launcher.core.game.FamilyAction
import com.lorneto.launcher.core.game.FamilyMenuState
import java.util.Locale

// Header item of the upgrades list: icon and name of the selected category plus the family's money.
@Composable
private fun LazyItemScope.Family106UpgradesHeader(
    icons: List<ImageVector>,
    category: MutableIntState,
    names: List<String>,
    s: FamilyMenuState,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // category.intValue indexes both icons and names, so it must be in range for both lists or
        // this throws. Reading it here recomposes the header whenever the category changes.
        Icon(
            icons[category.intValue],
            contentDescription = null,
            modifier = Modifier.size(48.dp),
            tint = donateGold,
        )
        Column {
            // Locale.ROOT keeps the uppercase result the same whatever the device locale.
            Text(
                names[category.intValue].uppercase(Locale.ROOT),
                color = Color.White,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
            )
            // A null warehouseMoney shows a dash rather than a number, so an unknown balance never
            // reads as zero.
            val money = s.warehouseMoney?.let { "${donateNumber(it)} ₽" } ?: "—"
            Text(
                "Деньги семьи: $money",
                color = Color.LightGray,
                fontSize = 12.sp,
            )
        }
    }
}

// Requests an upgrade of the currently selected category.
private fun family106UpgradeClick(onAction: (FamilyAction) -> Unit, category: MutableIntState) {
    // The state is read at click time, so the upgrade targets whichever category is selected when
    // tapped.
    onAction(FamilyAction.Upgrade(category.intValue))
}
