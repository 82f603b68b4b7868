/*
 * Draws a dimmed full-screen food-stall menu from the fixed ClientDinerProtocol.products list and
 * one DinerState snapshot, and reports user actions only through the three callbacks. The set of
 * selected products is read from state.selected as a bitmask, one bit per product index. A tile
 * tap calls onSelect with that index and changes nothing locally, so the highlight moves only when
 * the caller supplies a new state. The shown total and the buy check both call
 * ClientDinerProtocol.total(state), and a non-null state.pending freezes the tiles and the buy
 * button.
 */
package com.lorneto.launcher.game

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeContentPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorneto.launcher.R
import com.lorneto.launcher.core.game.ClientDinerProtocol
import com.lorneto.launcher.core.game.DinerState

/**
 * Food stall menu: a grid of selectable products, the running total and a buy button.
 * Products are toggled by index; buying is only enabled when nothing is pending,
 * something is selected and the cash covers the total.
 */
@Composable
fun DinerGuiScreen(
    state: DinerState,
    onSelect: (Int) -> Unit,
    onBuy: () -> Unit,
    onClose: () -> Unit,
) {
    // Switches between two skins. It changes the title and button text casing and sizes, the
    // header and buy backgrounds, the tile height, the red ellipse behind each product image, the
    // total label wording and the buy icon.
    val gui106 = LocalGui106.current
    // A system font scale of 1.3 makes this true and 1.0 makes it false. It only matters in the
    // gui106 skin, where it raises the tile height from 80dp to 104dp so the three text lines
    // still fit.
    val largeText = LocalDensity.current.fontScale > 1.15f
    // Images in the same order as ClientDinerProtocol.products
    val productImages = listOf(
        R.drawable.donor_img_hotdog,
        R.drawable.donor_img_cheburek,
        R.drawable.donor_img_pie,
        R.drawable.donor_img_sausage,
        R.drawable.donor_img_coffe,
        R.drawable.donor_img_tea,
    )
    // BoxWithConstraints is needed so maxWidth can pick the column count. That width is measured
    // after the safe-content insets and the 12dp padding. The 0x88 alpha lets the screen behind
    // show through dimmed.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x88000000))
            .safeContentPadding()
            .padding(12.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The breakpoint uses the space left inside the padding. For example, a 600dp-wide area
        // gives 3 columns and a 400dp-wide area gives 2.
        val columns = if (maxWidth >= 520.dp) 3 else 2
        // widthIn caps the panel at 920dp while fillMaxSize takes whatever is available below
        // that. On wider screens the parent's center alignment keeps the capped panel in the
        // middle.
        Surface(
            modifier = Modifier
                .widthIn(max = 920.dp)
                .fillMaxSize(),
            shape = RoundedCornerShape(8.dp),
            color = Color(0xEB191919),
        ) {
            Column(
                modifier = Modifier.padding(10.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Visual03Panel(
                    name = if (gui106) "bg_rectangle_orange_hgr_crt10_1" else "bg_rectangle_black73_47_cr10",
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // The title takes weight(1f), so the cash column and the close button keep
                    // their natural width and stay pinned to the right edge.
                    Row(Modifier.fillMaxWidth().padding(start = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = if (gui106) "Меню ларька" else "МЕНЮ ЛАРЬКА",
                            modifier = Modifier.weight(1f),
                            color = Color.White,
                            fontSize = if (gui106) 14.sp else 18.sp,
                        )
                        Column(horizontalAlignment = Alignment.End) {
                            Text("${state.cash} ₽", color = Color.White, fontSize = 13.sp)
                            // When satiety is null, the line is left out entirely rather than
                            // shown with a placeholder.
                            state.satiety?.let { satiety ->
                                Text(
                                    "Сытость: $satiety / 100",
                                    color = Color.LightGray,
                                    fontSize = 10.sp,
                                )
                            }
                        }
                        // Unlike the tiles and the buy button, closing is not gated on
                        // state.pending, so the menu can be dismissed while a request is in
                        // flight.
                        Visual03IconButton(
                            name = "ic_close_single",
                            label = "Закрыть меню ларька",
                            onClick = onClose,
                            modifier = Modifier.testTag("donor-close"),
                        )
                    }
                }
                // weight(1f) gives the grid only the height left after the header, the bottom row
                // and the optional message. Long product lists therefore scroll inside the grid
                // while the buy row stays visible.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(columns),
                    modifier = Modifier.fillMaxWidth().weight(1f).testTag("diner-grid"),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The key is the plain index, which stays stable because the product list
                    // order is fixed. The same index also reads productImages, so that list must
                    // have at least as many entries as products, in the same order.
                    items(count = ClientDinerProtocol.products.size, key = { index -> index }) { index ->
                        val product = ClientDinerProtocol.products[index]
                        // Infix `and` binds tighter than `!=`, so this masks first and then
                        // compares. For example, selected = 5 (binary 101) marks indices 0 and 2
                        // as selected and index 1 as not.
                        val selected = state.selected and (1 shl index) != 0
                        // The classic skin uses a fixed 90dp. In the gui106 skin the height
                        // depends on largeText.
                        val itemHeight = when {
                            !gui106 -> 90.dp
                            largeText -> 104.dp
                            else -> 80.dp
                        }
                        // The border is always 1dp wide and only transparent when unselected, so
                        // selecting a tile never changes its layout size. onValueChange ignores
                        // the new boolean and passes just the index, leaving the flip to the
                        // caller. Taps are disabled while a request is pending.
                        Visual03Panel(
                            name = "bg_button_gray",
                            modifier = Modifier
                                .height(itemHeight)
                                .border(
                                    width = 1.dp,
                                    color = if (selected) Color(0xFFFF6318) else Color.Transparent,
                                    shape = RoundedCornerShape(5.dp),
                                )
                                .testTag("diner-product-$index")
                                .toggleable(
                                    value = selected,
                                    enabled = state.pending == null,
                                    role = Role.Checkbox,
                                    onValueChange = { onSelect(index) },
                                ),
                        ) {
                            // The image box gets weight 0.5 and the text column 0.55, so the text
                            // side is slightly wider than the picture.
                            Row(
                                modifier = Modifier.fillMaxSize().padding(6.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Изображение продукта
                                Box(
                                    modifier = Modifier.weight(0.5f).fillMaxHeight(),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    // The ellipse is composed before the product image, so it is
                                    // drawn underneath it as a backdrop.
                                    if (gui106) {
                                        Image(
                                            painter = painterResource(R.drawable.client_img_red_ellipse),
                                            contentDescription = null,
                                            modifier = Modifier.fillMaxSize(),
                                            contentScale = ContentScale.Fit,
                                        )
                                    }
                                    // The 5dp padding insets the product picture from the ellipse
                                    // edge. Using product.name as the content description gives
                                    // accessibility services the product's name.
                                    Image(
                                        painter = painterResource(productImages[index]),
                                        contentDescription = product.name,
                                        modifier = Modifier.fillMaxSize().padding(5.dp),
                                        contentScale = ContentScale.Fit,
                                    )
                                }
                                
                                // Информация о продукте
                                Column(
                                    modifier = Modifier
                                        .weight(0.55f)
                                        .fillMaxHeight()
                                        .padding(start = 4.dp),
                                    verticalArrangement = Arrangement.spacedBy(2.dp, Alignment.CenterVertically),
                                    horizontalAlignment = Alignment.Start,
                                ) {
                                    // A long product name may wrap to a second line. This is why
                                    // the gui106 skin needs the taller tile under large fonts.
                                    Text(
                                        text = product.name,
                                        modifier = Modifier.fillMaxWidth(),
                                        color = Color(0xFFFF6318),
                                        fontSize = 11.sp,
                                        maxLines = 2,
                                    )
                                    Text(
                                        text = "${product.price} ₽",
                                        modifier = Modifier.fillMaxWidth(),
                                        color = Color.White,
                                        fontSize = 11.sp,
                                    )
                                    Text(
                                        text = "+${product.satiety} сытости",
                                        modifier = Modifier.fillMaxWidth(),
                                        color = Color.LightGray,
                                        fontSize = 9.sp,
                                    )
                                }
                            }
                        }
                    }
                }
                // With weights 1.9 to 1, the total panel takes about 65% of the row width after
                // the 8dp gap, and the buy button takes the rest.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Visual03Panel(
                        name = "bg_rectangle_black73_cr5",
                        modifier = Modifier
                            .weight(1.9f)
                            .heightIn(min = 48.dp),
                    ) {
                        // The shown amount comes from the same total(state) call that the buy
                        // check uses, so the label and the button's enabled state always agree.
                        Text(
                            text = (if (gui106) "Общая стоимость: " else "Итого: ") + "${ClientDinerProtocol.total(state)} ₽",
                            modifier = Modifier.align(Alignment.Center).padding(8.dp),
                            color = Color.White,
                            fontSize = 13.sp,
                        )
                    }
                    // All three conditions must hold. For example, cash 100 against a total of 120
                    // disables the button, and an empty selection disables it regardless of cash.
                    // onBuy carries no arguments, so the caller must act on its own copy of the
                    // state.
                    Visual03Button(
                        label = if (gui106) "Купить" else "КУПИТЬ",
                        onClick = onBuy,
                        enabled = state.pending == null &&
                            state.selected != 0 &&
                            state.cash >= ClientDinerProtocol.total(state),
                        background = if (gui106) "bg_rectangle_orange_hgr_cr5" else "bg_rectangle_orange_hgr_cr4_1",
                        icon = if (gui106) "ic_purchase" else null,
                        modifier = Modifier.weight(1f).testTag("diner-buy"),
                    )
                }
                // A message, when present, sits below the buy row in light red and is cut to two
                // lines. When message is null, nothing is drawn and no space is reserved.
                state.message?.let { message ->
                    Text(
                        message,
                        color = Color(0xFFFFADAD),
                        fontSize = 11.sp,
                        maxLines = 2,
                    )
                }
            }
        }
    }
}
