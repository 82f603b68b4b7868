/*
 * Builds the chrome of a donate shop screen (text helpers, icon buttons, the top header with tabs
 * and wallets, the category sidebar and a panel container) with every size taken from reference
 * numbers converted by the metrics in LocalDonateReference. Most composables read that local, turn
 * reference numbers into dp or sp through it, and often clamp the result to a minimum so small
 * screens keep usable sizes. In the header, a width budget is computed and handed to each wallet,
 * which measures its texts and gives the number whatever width is left. ReferenceFittedText then
 * shrinks the font until the number fits that width. None of these composables holds navigation
 * state: the header and sidebar derive selection from the page and shelf ids passed in and report
 * taps through callbacks.
 */
package com.lorneto.launcher.game

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Backpack
import androidx.compose.material.icons.filled.Checkroom
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.Paid
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorneto.launcher.core.game.DonateGuiState

/**
 * Default used where no provider sets the metrics, built from 2306.dp by 1080.dp; being a static
 * local, providing a new value recomposes the whole subtree under the provider.
 */
val LocalDonateReference = staticCompositionLocalOf { DonateReferenceMetrics(2306.dp, 1080.dp) }
/**
 * ReferenceOrange colors the first sidebar category, ReferenceGreen the ruble currency label, and
 * ReferenceMuted is declared for shared use.
 */
val ReferenceOrange = Color(0xFFF54B16)
val ReferenceGreen = Color(0xFF27AC55)
val ReferenceMuted = Color(0xFFB5B5B5)

/**
 * Draws text at the largest font size that fits the box given by modifier, starting from the
 * reference size converted through the metrics and shrinking in quarter-sp steps; if even the
 * smallest size tried still overflows, the Text ellipsizes.
 */
@Composable
fun ReferenceFittedText(
    text: String,
    modifier: Modifier = Modifier,
    size: Float = 32f,
    color: Color = Color.White,
    maxLines: Int = 2,
    tag: String = "",
    italic: Boolean = false,
    align: TextAlign = TextAlign.Start,
) {
    val reference = LocalDonateReference.current
    val measurer = rememberTextMeasurer()
    val baseStyle = LocalTextStyle.current
    BoxWithConstraints(modifier, contentAlignment = Alignment.Center) {
        // Only the raw sp number is kept so the loop can step it as a Float.
        var fontSize = reference.sp(size).value
        // Width is measured one pixel narrower than the box, so accepted text has at least a pixel
        // of slack when drawn; minimums are cleared while maxHeight is kept, so too many lines for
        // the height also count as overflow.
        val measuringConstraints = constraints.copy(
            minWidth = 0,
            maxWidth = (constraints.maxWidth - 1).coerceAtLeast(0),
            minHeight = 0,
        )
        // Shrink the font step by step until the text fits the available box.
        while (
            fontSize > 8f &&
            measurer.measure(
                text,
                referenceFittedStyle(fontSize, italic, baseStyle),
                maxLines = maxLines,
                constraints = measuringConstraints,
            ).hasVisualOverflow
        ) {
            // The loop stops once the size is at or below 8, so from 8.1 one step ends at 7.85;
            // shrinking from 40 to 30 takes 40 iterations, each a full measurement.
            fontSize -= .25f
        }
        // The style is rebuilt from the final fontSize so the drawn text matches the last measured
        // one, and the tag is applied only to the inner Text.
        Text(
            text,
            Modifier.fillMaxWidth().testTag(tag),
            color,
            style = referenceFittedStyle(fontSize, italic, baseStyle),
            textAlign = align,
            overflow = TextOverflow.Ellipsis,
            maxLines = maxLines,
        )
    }
}

/**
 * Line height follows the font size at 1.18 times, e.g. 40 sp gives 47.2 sp; letter spacing is
 * forced to zero so drawn and measured widths agree.
 */
private fun referenceFittedStyle(
    fontSize: Float,
    italic: Boolean,
    base: TextStyle,
) = base.copy(
    fontSize = fontSize.sp,
    fontWeight = FontWeight.SemiBold,
    fontStyle = if (italic) FontStyle.Italic else FontStyle.Normal,
    letterSpacing = 0.sp,
    lineHeight = (fontSize * 1.18f).sp,
)

/**
 * Same styling as the fitted variant but at a fixed converted size with no shrinking, so long text
 * is cut off by maxLines and an ellipsis instead.
 */
@Composable
fun ReferenceText(
    text: String,
    modifier: Modifier = Modifier,
    size: Float = 32f,
    bold: Boolean = false,
    color: Color = Color.White,
    maxLines: Int = 2,
    align: TextAlign = TextAlign.Start,
    italic: Boolean = false,
) {
    val reference = LocalDonateReference.current
    val fontSize = reference.sp(size)
    val fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal
    Text(
        text,
        modifier,
        color,
        fontSize = fontSize,
        fontStyle = if (italic) FontStyle.Italic else FontStyle.Normal,
        fontWeight = fontWeight,
        letterSpacing = 0.sp,
        textAlign = align,
        lineHeight = reference.sp(size) * 1.18f,
        overflow = TextOverflow.Ellipsis,
        maxLines = maxLines,
    )
}

/**
 * Square button whose size comes from 88 reference units, never below 48.dp, with 24-unit rounded
 * corners shared by clip and border; the label goes on the box semantics, so the inner Icon gets
 * no description, and when disabled the click is ignored and the glyph turns gray.
 */
@Composable
fun ReferenceIcon(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tag: String = "",
    gold: Boolean = false,
    enabled: Boolean = true,
) {
    val reference = LocalDonateReference.current
    val brush = if (gold) {
        Brush.linearGradient(listOf(Color(0x555F440D), Color(0x222D2D2D)))
    } else {
        Brush.linearGradient(listOf(Color(0x223F3F3F), Color(0x44404040)))
    }
    Box(
        modifier
            .size(reference.dp(88f).coerceAtLeast(48.dp))
            .testTag(tag)
            .clip(RoundedCornerShape(reference.dp(24f)))
            .background(brush)
            .border(reference.dp(3f).coerceAtLeast(.6.dp), Color(0x665F5F5F), RoundedCornerShape(reference.dp(24f)))
            .semantics { contentDescription = label }
            .clickable(enabled, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            icon,
            null,
            Modifier.size(reference.dp(42f).coerceAtLeast(18.dp)),
            tint = if (enabled) Color.White else Color.Gray,
        )
    }
}

/**
 * Lays out the header row: either three page tabs or, in detail mode, a back button and title,
 * followed on the right by the ruble wallet, the coin wallet and the close button.
 */
@Composable
fun DonateReferenceHeader(
    state: DonateGuiState,
    page: Int,
    detail: Boolean,
    onPage: (Int) -> Unit,
    onBack: () -> Unit,
    onRubles: () -> Unit,
    onCoins: () -> Unit,
    onClose: () -> Unit,
    canNavigate: Boolean,
    modifier: Modifier = Modifier,
) {
    val reference = LocalDonateReference.current
    BoxWithConstraints(modifier.fillMaxWidth().height(reference.header)) {
        val closeSize = reference.dp(88f).coerceAtLeast(48.dp)
        val rubleCoinGap = reference.dp(42f).coerceAtLeast(5.dp)
        val coinCloseGap = reference.dp(44f).coerceAtLeast(5.dp)
        // Both wallets share what is left of 58.6% of the header after the close button and gaps.
        val walletBudget = ((maxWidth * .586f - closeSize - rubleCoinGap - coinCloseGap) / 2f - 1.dp)
            .coerceAtLeast(0.dp)
        Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {
            // The weighted row takes all width not used by wallets and close, which pushes them to
            // the right edge just as the Spacer does in tab mode.
            if (detail) {
                Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(reference.dp(34f))) {
                    ReferenceIcon(Icons.Default.ChevronLeft, "Назад к товарам", onBack, tag = "donate-detail-close")
                    ReferenceText("Просмотр", size = 54f, bold = true)
                }
            } else {
                Row(
                    Modifier
                        .fillMaxWidth(.414f)
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(reference.dp(19f)))
                        .background(Color(0x882D2D2D))
                        .border(reference.dp(4f).coerceAtLeast(.6.dp), Color(0xFF414141), RoundedCornerShape(reference.dp(19f))),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Tab 10 is highlighted for pages 9, 10 and 11; tab 13 only responds while
                    // canNavigate is true, and every tab after the first draws a thin divider on
                    // its left edge.
                    listOf(10 to "Магазин", 12 to "Black Pass", 13 to "Кейсы").forEachIndexed { index, (id, label) ->
                        val selected = if (id == 10) page in setOf(9, 10, 11) else page == id
                        Box(
                            Modifier
                                .weight(1f)
                                .fillMaxHeight()
                                .testTag("donate-header-$id")
                                .background(if (selected) Color.White else Color.Transparent)
                                .semantics { this.selected = selected }
                                .clickable(enabled = id != 13 || canNavigate, role = Role.Tab) { onPage(id) },
                            contentAlignment = Alignment.Center,
                        ) {
                            ReferenceText(label, size = 33f, bold = selected, color = if (selected) Color.Black else Color.White, maxLines = 1)
                            if (index > 0) Box(Modifier.width(reference.dp(3f).coerceAtLeast(.5.dp)).fillMaxHeight().align(Alignment.CenterStart).background(Color(0xFF414141)))
                        }
                    }
                }
                Spacer(Modifier.weight(1f))
            }
            // Both wallets get the same budget, and the two spacers repeat the gap sizes
            // subtracted in walletBudget, so the row matches the arithmetic above.
            ReferenceWallet(state.rubles, "₽", ReferenceGreen, onRubles, "donate-rubles", walletBudget)
            Spacer(Modifier.width(reference.dp(42f).coerceAtLeast(5.dp)))
            ReferenceWallet(state.coins, "YC", DonateGold, onCoins, "donate-coins", walletBudget)
            Spacer(Modifier.width(reference.dp(44f).coerceAtLeast(5.dp)))
            ReferenceIcon(Icons.Default.Close, "Закрыть магазин", onClose, tag = "donate-close")
        }
    }
}

/**
 * Computes its widths before layout: the currency and the formatted value are measured at the
 * 40-unit style, and the value gets whatever part of the budget the plus box, the currency and the
 * spacing leave.
 */
@Composable
private fun ReferenceWallet(
    value: Int,
    currency: String,
    color: Color,
    onClick: () -> Unit,
    tag: String,
    budget: Dp,
) {
    val reference = LocalDonateReference.current
    val density = LocalDensity.current
    val measurer = rememberTextMeasurer()
    val baseStyle = LocalTextStyle.current
    val style = baseStyle.copy(
        fontSize = reference.sp(40f),
        fontWeight = FontWeight.SemiBold,
        fontStyle = FontStyle.Normal,
        letterSpacing = 0.sp,
        lineHeight = reference.sp(40f) * 1.18f,
    )
    val addSize = reference.dp(64f).coerceAtLeast(22.dp)
    val currencyWidth = referenceWalletNatural(density, measurer, style, currency)
    var spacing = reference.dp(32f).coerceAtLeast(5.dp)
    val naturalValueWidth = referenceWalletNatural(density, measurer, style, donateNumber(value))
    // Example: value 100, plus box 64, currency 30 and spacing 32 need 258.dp; with a 205.dp
    // budget the spacing drops to 12, leaving 205 − 64 − 30 − 24 = 87.dp, so the value is drawn 87
    // wide and its fitted font shrinks.
    val required = naturalValueWidth + addSize + currencyWidth + spacing * 2f
    // Tighten the gaps when the wallet does not fit its budget.
    if (required > budget) spacing = reference.dp(12f).coerceAtLeast(2.dp)
    val valueBudget = budget - addSize - currencyWidth - spacing * 2f
    // The 1.dp floor keeps the width positive even when the fixed parts alone exceed the budget.
    val valueWidth = minOf(naturalValueWidth, valueBudget.coerceAtLeast(1.dp))
    Row(
        Modifier.testTag(tag).clickable(role = Role.Button, onClick = onClick).heightIn(min = 48.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(spacing),
    ) {
        // The plus box background depends only on whether the currency string is the ruble sign.
        Box(
            Modifier.size(addSize).clip(RoundedCornerShape(reference.dp(20f))).background(Color(if (currency == "₽") 0x33393939 else 0x55534228)).border(reference.dp(3f).coerceAtLeast(.6.dp), Color(0x665F5F5F), RoundedCornerShape(reference.dp(20f))),
            contentAlignment = Alignment.Center,
        ) { Icon(Icons.Default.Add, null, Modifier.fillMaxSize(.65f), tint = Color.White) }
        // Both texts use the full header height, so only width limits the fitted font size here.
        ReferenceFittedText(
            donateNumber(value),
            Modifier.width(valueWidth).height(reference.header),
            size = 40f,
            maxLines = 1,
            tag = "$tag-value",
        )
        ReferenceFittedText(
            currency,
            Modifier.width(currencyWidth).height(reference.header),
            size = 40f,
            color = color,
            maxLines = 1,
            tag = "$tag-currency",
        )
    }
}

// Single-line text width plus a small safety margin.
private fun referenceWalletNatural(
    density: Density,
    measurer: TextMeasurer,
    style: TextStyle,
    text: String,
): Dp = with(density) { measurer.measure(text, style, maxLines = 1).size.width.toDp() } + 2.dp

/**
 * Lists the shop categories as a scrolling column; labels and icons are parallel lists read by the
 * same index, so both must stay the same length and order.
 */
@OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)
@Composable
fun DonateReferenceSidebar(
    page: Int,
    shelf: Int,
    scrollState: ScrollState = rememberScrollState(),
    onSelect: (Int) -> Unit,
) {
    val reference = LocalDonateReference.current
    val labels = listOf(0 to "Главное", 3 to "Наборы", 5 to "Услуги", 6 to "Валюта", 1 to "Транспорт", 2 to "Скины", 11 to "Аксессуары", 4 to "VIP")
    val icons = listOf<ImageVector>(Icons.Default.LocalFireDepartment, Icons.Default.Layers, Icons.Default.ReceiptLong, Icons.Default.Paid, Icons.Default.DirectionsCar, Icons.Default.Checkroom, Icons.Default.Backpack, Icons.Default.WorkspacePremium)
    Column(
        Modifier
            .width(reference.sidebar)
            .fillMaxHeight()
            .testTag("donate-sidebar")
            .verticalScroll(scrollState),
        verticalArrangement = Arrangement.spacedBy(reference.dp(10f).coerceAtLeast(3.dp)),
        horizontalAlignment = Alignment.Start,
    ) {
        // Category 5 is selected only on page 11; every other category is selected when page is 10
        // and its id equals shelf, and category 0 always gets the orange styling.
        labels.forEachIndexed { index, (id, label) ->
            val selected = if (id == 5) page == 11 else page == 10 && id == shelf
            val normal = id == 0
            // One requester per row; when selected turns true, the effect waits one frame so the
            // row is laid out and then asks the scroll container to bring it into view.
            val screenY = remember { BringIntoViewRequester() }
            // Scroll the selected category into view once the next frame is laid out.
            LaunchedEffect(selected) { if (selected) { withFrameNanos { }; screenY.bringIntoView() } }
            // Modifier order matters: clip precedes the backgrounds so corners are cut, and
            // padding comes after clickable so taps on the padding still select the row.
            Row(
                Modifier.fillMaxWidth()
                    .heightIn(min = maxOf(48.dp, reference.dp(104f)))
                    .testTag("donate-category-$id")
                    .bringIntoViewRequester(screenY)
                    .clip(RoundedCornerShape(reference.dp(14f)))
                    .background(Brush.horizontalGradient(if (normal) listOf(Color(0x442D1609), Color(0x112D1609)) else listOf(Color(0x552B2B2B), Color(0x00212121))))
                    .then(if (selected) Modifier.background(Brush.horizontalGradient(listOf(Color(if (normal) 0x995C300A else 0x88484848), Color(0x44262626)))).border(reference.dp(3f).coerceAtLeast(.7.dp), Color(if (normal) 0x886D4315 else 0xFF414141), RoundedCornerShape(reference.dp(14f))) else Modifier)
                    .drawBehind { if (selected) repeat(4) { i -> val x = (i * 23 + 40) * reference.scale; drawLine(Color(if (normal) 0x448C6B44 else 0x22888888), Offset(x, 0f), Offset(x - 42 * reference.scale, size.height), 8 * reference.scale) } }
                    .semantics { this.selected = selected }
                    .clickable(role = Role.Tab) { onSelect(id) }
                    .padding(horizontal = reference.dp(30f).coerceAtLeast(8.dp)),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(reference.dp(29f).coerceAtLeast(6.dp)),
            ) {
                // Index into the icon list matches the label position, giving each category its
                // glyph.
                Icon(icons[index], null, Modifier.size(reference.dp(49f).coerceAtLeast(18.dp)), tint = if (normal) ReferenceOrange else Color(0xFFCCCCCC))
                ReferenceText(label, Modifier.weight(1f), size = 33f, color = if (normal) ReferenceOrange else Color.White, maxLines = 2)
            }
        }
    }
}

/**
 * Rounded translucent container for page content; clip comes before background so the fill follows
 * the 23-unit corners, and children start at the top left.
 */
@Composable
fun ReferencePanel(modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    val reference = LocalDonateReference.current
    Box(
        modifier
            .clip(RoundedCornerShape(reference.dp(23f)))
            .background(Color(0x661D1D1D))
            .border(reference.dp(3f).coerceAtLeast(.6.dp), Color(0xFF393939), RoundedCornerShape(reference.dp(23f))),
        contentAlignment = Alignment.TopStart,
        content = content,
    )
}
