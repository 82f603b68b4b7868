/*
 * Renders the Y-Coin top-up storefront as a horizontal row of package cards, with a confirmation
 * popup for the chosen package. Donate106DepositSurface owns the saveable selection id, and each
 * card only reports its click through onSelect. The popup is derived on every recomposition by
 * finding the package whose id matches that selection. Each card draws its backdrop, text, sale
 * badge and price button, sizing them from the shared metrics and a width-scale float that the
 * surface computes once.
 */
package com.lorneto.launcher.game

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorneto.launcher.R
import com.lorneto.launcher.core.game.CoinPackage106
import com.lorneto.launcher.core.game.DonateGuiState
import com.lorneto.launcher.core.game.Donor106ClientCatalog
import java.util.Locale
import kotlin.comparisons.maxOf

@Composable
internal fun Donate106DepositSurface(
    state: DonateGuiState,
    catalog: Donor106ClientCatalog,
    onBack: () -> Unit,
) {
    // An empty catalog hands the whole screen to Donate106DepositView and returns before any
    // storefront state is created, so the rest of this function can assume at least one package.
    if (catalog.packages.isEmpty()) {
        Donate106DepositView(state, catalog, onBack)
        return
    }
    // Holds only the package id, not the package, and survives configuration changes; null means
    // no popup.
    val selectedId = rememberSaveable { mutableStateOf<String?>(null) }
    // Resolved against the current catalog each time, so if the saved id no longer matches any
    // package the lookup gives null and no popup is shown.
    val selectedPackage = catalog.packages.firstOrNull { it.id == selectedId.value }
    Column(
        modifier = Modifier.fillMaxSize().testTag("donate-storefront"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            DonateIconButton("ic_previous", "Назад", onBack, tag = "donate-storefront-back")
            Text(
                "ПОПОЛНЕНИЕ Y-COIN",
                modifier = Modifier.weight(1f),
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            // Balances the back button on the left, so the weighted title is not pushed off-center
            // by it.
            Spacer(Modifier.width(48.dp))
        }
        BoxWithConstraints(Modifier.fillMaxWidth().weight(1f)) {
            // Throws IllegalStateException when no Donate106Metrics has been provided above this
            // composable.
            val metrics = checkNotNull(LocalDonate106.current)
            // Computed once here and passed down to every card as its width-scale argument.
            val scale = marketplace106WidthScale(LocalConfiguration.current.screenWidthDp)
            val listState = rememberLazyListState()
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                LazyRow(
                    modifier = Modifier.fillMaxWidth().weight(1f).testTag("donate-storefront-offers"),
                    state = listState,
                ) {
                    // Package ids serve as LazyRow keys, so they must be unique within the
                    // catalog; the card only writes the selection, and the popup below reads it.
                    items(catalog.packages, key = { it.id }) { pack ->
                        Donate106StorefrontOffer(pack, metrics, scale) { selectedId.value = pack.id }
                    }
                }
                // Scroll position indicator under the offers
                val progress = (listState.firstVisibleItemIndex + 1f) / catalog.packages.size.coerceAtLeast(1)
                Box(
                    modifier = Modifier.fillMaxWidth(0.9f).align(Alignment.CenterHorizontally).padding(top = 8.dp).height(3.dp).background(Color(0xFF4D5877), RoundedCornerShape(2.dp)),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The lower clamp keeps the thumb visible on long lists. With 20 packages at
                    // index 0 the fraction would be 0.05, so it is raised to 0.08.
                    Box(
                        Modifier.fillMaxWidth(progress.coerceIn(0.08f, 1f)).fillMaxHeight().background(Color(0xFFBEC7DA), RoundedCornerShape(2.dp))
                    )
                }
            }
        }
    }
    // The popup is composed after the Column, so it is placed above the storefront. Dismissing it
    // or pressing Back clears the selection id.
    if (selectedPackage != null)
        DonatePopup("Пополнение Y-Coin", onDismiss = { selectedId.value = null }) {
            Text(selectedPackage.title, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Text("${donateNumber(selectedPackage.coins)} Y-Coin · ${selectedPackage.priceLabel}", color = DonateGold, fontSize = 14.sp)
            Text("Пополнение временно недоступно.", color = Color.LightGray, fontSize = 13.sp)
            DonateActionButton("Оплатить", onClick = {}, modifier = Modifier.fillMaxWidth(), enabled = false, tag = "donate-storefront-pay")
            DonateActionButton("Назад", onClick = { selectedId.value = null }, modifier = Modifier.fillMaxWidth(), neutral = true, tag = "donate-storefront-cancel")
        }
}

@Composable
internal fun Donate106StorefrontOffer(pack: CoinPackage106, m: Donate106Metrics, w: Float, onSelect: () -> Unit) {
    Box(
        modifier = Modifier.width(m.dp(130f)).padding(horizontal = m.dp(10f)).fillMaxHeight(0.9f)
            .testTag("donate-storefront-offer-${pack.id}"),
        contentAlignment = Alignment.TopStart,
    ) {
        // The bottom padding ends the panel above the card's bottom edge. The price button is
        // aligned to that edge, so it sits partly below the panel.
        Gui106StorefrontBackdrop(Modifier.matchParentSize().padding(bottom = (15 * w).dp))
        Column(
            modifier = Modifier.fillMaxSize().padding(top = m.dp(17f), bottom = maxOf(48.dp, (38 * w).dp)),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The title is uppercased with Locale.ROOT, so the result does not depend on the
            // device language.
            GuiCompactLabel(
                pack.title.uppercase(Locale.ROOT),
                (12 * w).sp,
                Modifier.fillMaxWidth().heightIn(min = 24.dp).padding(horizontal = 3.dp).testTag("donate-storefront-title-${pack.id}"),
                Color.White,
                maxLines = 2,
            )
            GameItemImage(
                pack.title,
                Modifier.fillMaxWidth().weight(1f).padding(horizontal = (20 * w).dp).testTag("donate-storefront-art-${pack.id}"),
                pack.imageUrl,
                fallback = R.drawable.gui106_coin_stack,
            )
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = (6 * w).dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val oldCoins = pack.oldCoins
                // A strikethrough old amount is shown only when oldCoins is present and differs
                // from coins. Otherwise only the current amount fills the row.
                if (oldCoins != null && oldCoins != pack.coins) {
                    Text(
                        "${donateNumber(oldCoins)} Y-Coin",
                        modifier = Modifier.weight(1f),
                        color = Color(0xFF6D7999),
                        fontSize = (9 * w).sp,
                        textDecoration = TextDecoration.LineThrough,
                        maxLines = 1,
                    )
                }
                GuiCompactLabel("${donateNumber(pack.coins)} Y-Coin", (9 * w).sp, Modifier.weight(1f).heightIn(min = 18.dp), Color.White)
            }
        }
        // A blank sale label means no badge. The positive x offset shifts the badge past the
        // card's right edge, and the y offset drops it below the title.
        if (pack.saleLabel.isNotBlank()) {
            Box(
                modifier = Modifier.align(Alignment.TopEnd).offset(x = m.dp(10f), y = m.dp(35f)).background(Color(0xFFFFC700), RoundedCornerShape(m.dp(2f))).padding(horizontal = m.dp(8f))
                    .testTag("donate-storefront-sale-${pack.id}"),
                contentAlignment = Alignment.TopStart,
            ) {
                Text(pack.saleLabel, color = Color.Black, fontSize = (12 * w).sp, fontWeight = FontWeight.Bold, maxLines = 1)
            }
        }
        // The visible button is 115 by 30 scaled units, and its label size is 11 times the same
        // factor. For example, a factor of 1.2 gives a 138 by 36 dp button with 13.2sp text.
        Donate106StorefrontButton(
            pack.priceLabel,
            onSelect,
            (115 * w).dp,
            (30 * w).dp,
            (11 * w),
            Modifier.align(Alignment.BottomCenter).testTag("donate-storefront-select-${pack.id}"),
        )
    }
}

@Composable
private fun Donate106StorefrontButton(label: String, onClick: () -> Unit, width: Dp, height: Dp, textSizeWidth: Float, modifier: Modifier) {
    // Since there is no visual indication, the pressed state from this interaction source is the
    // only press feedback: it lightens the red fill.
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    // The clickable area is at least 48dp tall even when the drawn button is shorter. The drawn
    // box is aligned to the bottom, so the extra touch area lies above it.
    Box(
        modifier.width(width)
            .heightIn(min = 48.dp)
            .clickable(interactionSource = source, indication = null, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.BottomCenter,
    ) {
        Box(
            Modifier.fillMaxWidth().height(height).background(if (pressed) DonateRed.copy(alpha = 0.85f) else DonateRed, RoundedCornerShape(5.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // Thin highlight along the top edge
            Canvas(Modifier.matchParentSize()) {
                // The line is inset 5dp at each end so it stays inside the rounded corners. On a
                // button narrower than 10dp, the end point is clamped to 0 rather than crossing
                // the start point.
                drawLine(Brush.horizontalGradient(listOf(Color.Transparent, Color.White, Color.Transparent)), androidx.compose.ui.geometry.Offset(5.dp.toPx(), 0f), androidx.compose.ui.geometry.Offset((size.width - 5.dp.toPx()).coerceAtLeast(0f), 0f), strokeWidth = 1.dp.toPx())
            }
            Row(Modifier.fillMaxSize().padding(horizontal = 5.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                DonateDrawable(DonateArtworkResources.find("ic_basket_small"), Modifier.size(12.dp))
                Spacer(Modifier.width(3.dp))
                // weight(1f, fill = false) lets a long label shrink so the basket icon keeps its
                // space, without stretching a short label.
                GuiCompactLabel(label, textSizeWidth.sp, Modifier.weight(1f, fill = false).fillMaxHeight(), Color.White)
            }
        }
    }
}

@Composable
private fun Gui106StorefrontBackdrop(modifier: Modifier) {
    // Grey panel with a blue body drawn over it, leaving a light lip at the top
    Canvas(modifier) {
        // The corner radii are proportional to the panel's size. A 168 by 213 px panel gets 7 px
        // radii on both axes.
        val corner = CornerRadius(size.width * 7 / 168, size.height * 7 / 213)
        drawRoundRect(Color(0xFFE1E1E1), cornerRadius = corner)
        // For a 213 px tall panel this is a 3 px grey lip left visible above the blue body, which
        // is drawn with the same corner radii.
        val stripHeight = size.height * 3 / 213
        drawRoundRect(
            DonateBlue,
            topLeft = androidx.compose.ui.geometry.Offset(0f, stripHeight),
            size = androidx.compose.ui.geometry.Size(size.width, (size.height - stripHeight).coerceAtLeast(0f)),
            cornerRadius = corner,
        )
    }
}
