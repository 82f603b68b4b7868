package com.lorneto.launcher.game

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorneto.launcher.core.game.ClientFamilyProtocol
import com.lorneto.launcher.core.game.FamilyAction
import com.lorneto.launcher.core.game.FamilyEdit
import com.lorneto.launcher.core.game.FamilyItemKind
import com.lorneto.launcher.core.game.FamilyMenuState
import com.lorneto.launcher.core.game.FamilyPage
import com.lorneto.launcher.core.game.InventoryDefinition

@Composable
fun ColumnScope.FamilyCommerceContent(
    state: FamilyMenuState,
    catalog: Map<Int, InventoryDefinition>,
    onAction: (FamilyAction) -> Unit,
    onEdit: (FamilyEdit) -> Unit,
) {
    // Actions are only allowed when nothing is pending and the finances are known.
    val ready = state.pending == null && !state.financialUnknown

    // Any other page renders nothing in this area.
    when (state.page) {
        FamilyPage.SHOP -> BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            // Widths under 650.dp get two columns and wider layouts get four. Heights under 240.dp
            // shrink the preview from 85.dp to 48.dp.
            val columns = if (maxWidth < 650.dp) 2 else 4
            val previewHeight = if (maxHeight < 240.dp) 48.dp else 85.dp
            LazyVerticalGrid(
                columns = GridCells.Fixed(columns),
                modifier = Modifier.fillMaxSize().testTag("family-shop-grid"),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),

            ) {
                // Item ids are the grid keys, so each id must be unique within the shop list.
                items(ClientFamilyProtocol.shop, key = { item -> item.id }) { item ->
                    Column(
                        modifier = Modifier
                            .background(
                                FamilyLargeCellTexture,
                                RoundedCornerShape(12.dp),
                            )
                            .padding(horizontal = 8.dp, vertical = 6.dp),
                    ) {
                        Text(
                            item.name,
                            fontWeight = FontWeight.Bold,
                            maxLines = 2,
                            fontSize = 17.sp,
                            color = familyTextOrGreen(item.name),
                        )
                        Text(
                            "Требует звания: ${item.rank}",
                            fontSize = 8.sp,
                            color = if (state.rank >= item.requiredRank)
                                Color(0xFF8CFF8C) else Color(0xFFFFD84D),
                        )
                        val itemDefinition = catalog[item.gift.itemType]
                        // Currency gifts, and gifts whose type is absent from the catalog, get no
                        // sprite preview. Currency shows its amount further down instead.
                        if (item.gift.kind != FamilyItemKind.CURRENCY && itemDefinition != null) {

                            val context = androidx.compose.ui.platform.LocalContext.current
                            val density = androidx.compose.ui.platform.LocalDensity.current

                            // The pixel height is a cache key, so a change of preview height
                            // between 48.dp and 85.dp reloads the sprite at the new size. A sprite
                            // with no frames yields null, so no preview is drawn.
                            val asset = remember(context, itemDefinition.spriteAssetName, with(density) { previewHeight.roundToPx() }) {
                                RgbaSpriteBitmaps.load(context, itemDefinition.spriteAssetName).let { sprites ->
                                    if (sprites.frames.isEmpty()) null else InventorySpriteAssets(sprites, 1, previewHeight.coerceAtLeast(24.dp))
                                }
                            }
                            if (asset != null) {
                                // The pose model is rebuilt only when the loaded frames or the
                                // item's slot change. A null model means the plain first-frame
                                // image below is used.
                                val model = remember(asset.bitmaps.frames, itemDefinition.slot) {
                                    familySpinePreviewModel(itemDefinition.slot, asset.bitmaps)
                                }
                                if (model != null) {
                                    SpinePoseImage(
                                        model = model,
                                        contentDescription = itemDefinition.name,
                                        modifier = Modifier.align(Alignment.CenterHorizontally)
                                            .weight(1f).fillMaxWidth(),
                                    )
                                } else {
                                    // The first frame is always present here, because asset is
                                    // null whenever the frame list is empty.
                                    Image(
                                        bitmap = asset.bitmaps.frames.first().asImageBitmap(),
                                        contentDescription = itemDefinition.name,
                                        contentScale = ContentScale.Fit,
                                        modifier = Modifier.align(Alignment.CenterHorizontally)
                                            .weight(1f).fillMaxWidth(),
                                    )
                                }
                            }
                        }
                        Text(
                            familyBilingualFontSize(item.description, "default"),
                            maxLines = 2,
                            color = Color(0xFFB9C7DC),
                        )
                        if (item.feature.isNotEmpty()) {
                            Text(
                                familyBilingualFontSize(item.feature, "default"),
                                maxLines = 3,
                                color = familyStripReadyText(item.feature),
                            )
                        }
                        // The gift's own definition comes first, followed by bundled types found
                        // in the catalog. Unknown type ids are dropped, as is any bundled entry
                        // with the same type as the gift, so the gift sprite is not drawn twice.
                        val associatedItems = listOfNotNull(itemDefinition) + item.bundledItemTypes
                            .mapNotNull(catalog::get)
                            .filterNot { bundledItem -> bundledItem.itemType == itemDefinition?.itemType }
                        if (associatedItems.isNotEmpty()) {
                            val context = androidx.compose.ui.platform.LocalContext.current
                            InventorySpriteStrip(
                                definitions = associatedItems,
                                assetsByType = associatedItems.associate { bitmapDefinition ->
                                    bitmapDefinition.itemType to RgbaSpriteBitmaps.load(context, bitmapDefinition.spriteAssetName)
                                },
                                spriteMaxHeight = 24.dp,
                                modifier = Modifier.padding(top = 2.dp),
                                alignItemBottoms = true,
                            )
                        }
                        // This warning and the disabled button below use the same rank test, so a
                        // locked item shows both.
                        if (item.requiredRank > state.rank) {
                            Text(
                                "Требуется ${item.rank}",
                                color = Color(0xFFFFD84D),
                                fontSize = 10.sp,
                            )
                        }
                        if (item.gift.kind == FamilyItemKind.CURRENCY) {
                            Text(
                                formatIntegerThousands(item.gift.amount) + " BC",
                                color = Color.White,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Black,
                            )
                        } else if (item.gift.timeIsGift) {
                            Text("Будет начислено время использования", fontSize = 10.sp, color = Color.White)
                        }
                        // Purchase needs the rank requirement met, nothing pending and known
                        // finances.
                        familyFixedCommandButton(
                            label = "Использовать",
                            enabled = ready && item.requiredRank <= state.rank,
                            modifier = Modifier.fillMaxWidth().height(48.dp).testTag("family-shop-buy-${item.id}"),
                            onClick = { onAction(FamilyAction.BuyShop(item)) },
                        )
                    }
                }
            }
        }

        FamilyPage.TOKENS -> Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Visual03Panel(
                "bg_families_top_dialog_buy_token",
                Modifier.fillMaxWidth().height(48.dp),
            ) {}
            // An unknown token count shows a dash. The BC part is omitted entirely when the
            // balance is null.
            Text(
                "Токены: ${state.tokens ?: "—"}" +
                    state.bcBalance?.let { "   \u00b7   BC: $it" }.orEmpty(),
                color = Color.White,
            )
            // Asks the server to quote a purchase of 10 tokens.
            OutlinedButton(
                onClick = { onEdit(FamilyEdit(null, "10", true)) },
                modifier = Modifier.heightIn(min = 48.dp).testTag("family-token-amount"),
                enabled = ready,
            ) {
                Text("Рассчитать стоимость")
            }
            val quote = state.tokenQuote
            // The buy button appears only after the server has returned a quote, and it sends that
            // exact quote back.
            if (quote != null) {
                Text(
                    "${quote.count} токенов · ${quote.price} BC",
                    color = Color.White, fontSize = 16.sp,
                )
                Visual03Button(
                    "Купить по цене сервера",
                    { onAction(FamilyAction.BuyTokens(quote)) },
                    Modifier.testTag("family-token-buy"),
                    ready,
                )
            }
            Text(
                "Сначала сервер рассчитывает стоимость. Покупка выполняется после подтверждения.",
                color = Color(0xFFBBBBBB), fontSize = 12.sp,
            )
        }

        FamilyPage.COLORS -> {
            Text("ЦВЕТ СЕМЬИ", fontWeight = FontWeight.Bold, color = Color.White)
            LazyVerticalGrid(
                columns = GridCells.Adaptive(80.dp),
                modifier = Modifier.weight(1f).fillMaxWidth().testTag("family-colors-grid"),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Grid keys are palette positions, so the order of the palette determines each
                // tile's identity.
                items(ClientFamilyProtocol.palette.indices.toList(), key = { i -> i }) { index ->
                    val value = ClientFamilyProtocol.palette[index]
                    // Colour images are numbered from 1, so palette index 0 maps to
                    // family_color_1.png.
                    val bitmap = packagedBitmap("family_color_${index + 1}.png")
                    Column(Modifier.fillMaxWidth()) {
                        if (bitmap != null) {
                            Image(
                                bitmap,
                                null,
                                Modifier.fillMaxWidth().height(48.dp),
                                contentScale = ContentScale.FillBounds,
                            )
                        } else {
                            // The opaque alpha byte is ORed onto the palette value, so a value of
                            // 0x3366CC is drawn as 0xFF3366CC. This swatch is only the fallback
                            // for when the packaged colour image is missing.
                            Spacer(Modifier.fillMaxWidth().height(48.dp).background(androidx.compose.ui.graphics.Color(0xFF000000 or value.toLong())))
                        }
                        // The 1-based colour number is sent together with the current colorIndex.
                        familyTextCommandButton(
                            "ВЫБРАТЬ",
                            { onAction(FamilyAction.SetColor(index + 1, state.colorIndex)) },
                            enabled = ready,
                        )
                    }
                }
            }
        }
        else -> Unit
    }
}
