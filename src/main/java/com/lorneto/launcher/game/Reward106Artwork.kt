/*
 * Picks a color for a reward's rarity and draws a reward tile that shows a model preview or a
 * catalog image. Reward106Artwork chooses the preview from the entry's type and skin, and looks up
 * a catalog definition only for BP-sourced entries. It then passes an image URL and the preview to
 * GameItemImage. The rarity-tinted gradient and border are added only when LocalGui106 is true;
 * otherwise the caller's modifier is used as given.
 */
package com.lorneto.launcher.game

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.lorneto.launcher.core.game.GamePreview
import com.lorneto.launcher.core.game.InventoryDefinition
import com.lorneto.launcher.core.game.RewardEntry
import com.lorneto.launcher.core.game.RewardSource

/**
 * Rarities 2 to 5 get fixed colors; null or any other value falls back to gray.
 */
fun rewardRarityColor(rarity: Int?) = when (rarity) {
    5 -> Color(0xFFFFC700)
    4 -> Color(0xFFC173FE)
    3 -> Color(0xFF3EA2FF)
    2 -> Color(0xFF12DD00)
    else -> Color(0xFFAAAAAA)
}

@Composable
fun Reward106Artwork(
    item: RewardEntry,
    catalog: Map<Int, InventoryDefinition>,
    source: RewardSource,
    modifier: Modifier
) {
    // The catalog is keyed by item.image, and the lookup happens only for BP source with type 11;
    // in every other case definition is null.
    val definition = if (source == RewardSource.BP && item.type == 11) catalog[item.image] else null
    // Branch order decides the winner: type 5 first, then type 11 with a non-negative skin, then a
    // definition's model. A definition with a null modelId yields no preview.
    val preview = when {
        item.type == 5 -> GamePreview(0, item.image)
        item.type == 11 && item.skin >= 0 -> GamePreview(2, item.skin)
        definition != null -> definition.modelId?.let { GamePreview(definition.renderType, it) }
        else -> null
    }
    val color = rewardRarityColor(item.rarity)
    Box(
        modifier = modifier.then(if (LocalGui106.current) {
            Modifier
                .background(
                    Brush.verticalGradient(listOf(color.copy(alpha = 0.32f), Color(0xFF252525))),
                    RoundedCornerShape(5.dp)
                )
                .border(1.dp, color.copy(alpha = 0.7f), RoundedCornerShape(5.dp))
        } else Modifier),
        contentAlignment = Alignment.TopStart
    ) {
        // For type 11 with skin >= 0 the URL is forced empty, so only the preview is used. For
        // example, type 11 with skin 3 gives GamePreview(2, 3) and "".
        GameItemImage(
            description = item.name,
            modifier = Modifier.fillMaxSize().padding(5.dp),
            imageUrl = if (item.type != 11 || item.skin < 0) definition?.image.orEmpty() else "",
            preview = preview
        )
    }
}
