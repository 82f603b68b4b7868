/*
 * Draws a right-side filter panel over a dimmed scrim for the donate catalog. It holds two
 * digit-only price fields, read-only rarity and body-part sections, and Reset and Apply buttons.
 * The two field texts live in saveable state seeded from `current`, and on every recomposition
 * they go through `DonateReferenceFilter.parse`; a null result both shows the range warning and
 * disables Apply. Apply passes the parsed filter to `onApply` and Reset passes a default
 * `DonateReferenceFilter`. Tapping the scrim or the close icon calls `onDismiss`, so actually
 * closing the panel is up to the caller's callbacks. All sizes come from `LocalDonateReference`
 * and are clamped to minimum touch or visual sizes.
 */
package com.lorneto.launcher.game

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * `minimum` and `maximum` are only shown, as field placeholders and as the labels under the
 * fields; they are not passed to `parse` here. `current` seeds the fields and decides whether
 * Reset is enabled.
 */
@Composable
fun DonateReferenceFilters(
    current: DonateReferenceFilter,
    minimum: Int,
    maximum: Int,
    onApply: (DonateReferenceFilter) -> Unit,
    onDismiss: () -> Unit,
) {
    val sizing = LocalDonateReference.current
    // Kept as text rather than `Int`, so an empty field means no bound; a null bound in `current`
    // becomes "" through `orEmpty`. `rememberSaveable` has no keys, so the seed is read once and a
    // later change to `current` does not overwrite what the user typed.
    var min by rememberSaveable {
        mutableStateOf(current.minimum?.toString().orEmpty())
    }
    var max by rememberSaveable {
        mutableStateOf(current.maximum?.toString().orEmpty())
    }
    // Recomputed from the raw text on every recomposition, so the warning and the Apply state
    // always follow the latest keystroke.
    val parsed = DonateReferenceFilter.parse(min, max)
    Box(
        Modifier
            .fillMaxSize()
            .testTag("donate-filter-overlay"),
    ) {
        // Drawn first, so it sits beneath the panel and any tap outside the panel lands here and
        // dismisses.
        Box(
            Modifier
                .matchParentSize()
                .background(Color.Black.copy(alpha = 0.72f))
                .testTag("donate-filter-scrim")
                .clickable(onClick = onDismiss),
        )
        // Fills 52.5% of the width at the right edge. Padding uses the scaled reference values,
        // but never less than 12dp horizontally and 8dp vertically.
        Column(
            Modifier
                .align(Alignment.CenterEnd)
                .fillMaxHeight()
                .fillMaxWidth(0.525f)
                .background(Color(0xFF202123))
                // Consumes taps on the panel so they don't reach the scrim.
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = {},
                )
                .testTag("donate-filter-panel")
                .padding(
                    horizontal = sizing.dp(50f).coerceAtLeast(12.dp),
                    vertical = sizing.dp(35f).coerceAtLeast(8.dp),
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ReferenceText(
                    "Фильтры",
                    Modifier.weight(1f),
                    size = 48f,
                    bold = true,
                )
                // At least 48dp so it stays a usable touch target when the scaled size is small.
                // The icon below passes a null description because this box already carries one.
                Box(
                    Modifier
                        .size(sizing.dp(88f).coerceAtLeast(48.dp))
                        .testTag("donate-filter-close")
                        .semantics { contentDescription = "Закрыть фильтры" }
                        .clickable(role = Role.Button, onClick = onDismiss),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Default.Close,
                        null,
                        Modifier.size(sizing.dp(58f).coerceAtLeast(24.dp)),
                        tint = Color(0xFF777777),
                    )
                }
            }
            // `weight(1f)` takes only the height left after the header and the button row, and
            // this column scrolls, so the buttons stay pinned at the bottom of the panel however
            // many options there are.
            Column(
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .testTag("donate-filter-options"),
                verticalArrangement = Arrangement.spacedBy(sizing.dp(24f).coerceAtLeast(6.dp)),
                horizontalAlignment = Alignment.Start,
            ) {
                ReferenceText("Стоимость", size = 40f)
                ReferenceText(
                    "В окнах ввода используйте только символы от 0 до 9",
                    size = 28f,
                    color = Color(0xFF999999),
                )
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(sizing.dp(50f).coerceAtLeast(8.dp)),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(
                        Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // The placeholder is the raw bound (for example "500"), while the label
                        // below formats it through `donateNumber`.
                        PriceInput(
                            min,
                            { min = it },
                            minimum.toString(),
                            "donate-filter-min",
                        )
                        ReferenceText(
                            "Мин. ${donateNumber(minimum)} YC",
                            size = 27f,
                        )
                    }
                    ReferenceText("-", size = 36f)
                    Column(
                        Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        PriceInput(
                            max,
                            { max = it },
                            maximum.toString(),
                            "donate-filter-max",
                        )
                        ReferenceText(
                            "Макс. ${donateNumber(maximum)} YC",
                            size = 27f,
                        )
                    }
                }
                // Shown only when `parse` rejects the current pair of texts. That is the same
                // condition that disables Apply.
                if (parsed == null) {
                    ReferenceText(
                        "Проверьте диапазон стоимости.",
                        size = 26f,
                        color = Color(0xFFFF9C8B),
                    )
                }
                Spacer(Modifier.height(sizing.dp(20f)))
                ReferenceText("Редкость", size = 40f)
                // Both option sections render fixed content lambdas that take no part in the price
                // state. The note below tells the user that the catalog supplies no data for them.
                BoxWithConstraints(Modifier.fillMaxWidth(), content = ComposableSingletonsDonateReferenceFiltersKt.rarityFilters)
                HorizontalDivider(color = Color(0xFF363638))
                ReferenceText("Часть тела", size = 40f)
                BoxWithConstraints(Modifier.fillMaxWidth(), content = ComposableSingletonsDonateReferenceFiltersKt.bodyPartFilters)
                ReferenceText(
                    "Редкость и часть тела не переданы текущим каталогом.",
                    size = 23f,
                    color = Color(0xFF999999),
                )
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(sizing.dp(26f).coerceAtLeast(8.dp)),
                verticalAlignment = Alignment.Top,
            ) {
                // Enabled when the applied filter differs from the default or either field holds
                // text. For example, a default `current` with both fields empty gives a disabled
                // button. The click only calls `onApply` and does not clear `min` or `max` itself.
                DarkFilterButton(
                    "Сбросить",
                    onClick = { onApply(DonateReferenceFilter()) },
                    Modifier.weight(1f),
                    "donate-filter-reset",
                    filled = false,
                    enabled = current != DonateReferenceFilter() ||
                        min.isNotEmpty() ||
                        max.isNotEmpty(),
                )
                // The `?.let` guards the click as well, although the button is already disabled
                // whenever `parsed` is null.
                DarkFilterButton(
                    "Применить",
                    onClick = { parsed?.let(onApply) },
                    Modifier.weight(1f),
                    "donate-filter-apply",
                    filled = true,
                    enabled = parsed != null,
                )
            }
        }
    }
}

/**
 * Removes every character outside 0–9 and keeps at most the first ten digits before passing the
 * text up. For example, pasting "1 2a3" yields "123". The number keyboard alone does not stop
 * pasted text, so this filter does the real restriction.
 */
@Composable
private fun PriceInput(
    value: String,
    onChange: (String) -> Unit,
    hint: String,
    tag: String,
) {
    val sizing = LocalDonateReference.current
    // The white outline comes from the `border` modifier, and the field's own borders are
    // transparent. The outline therefore looks the same whether or not the field is focused.
    OutlinedTextField(
        value = value,
        onValueChange = { input ->
            onChange(input.filter { it in '0'..'9' }.take(10))
        },
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .border(
                sizing.dp(3f).coerceAtLeast(1.dp),
                Color.White,
                RoundedCornerShape(sizing.dp(20f)),
            )
            .testTag(tag),
        singleLine = true,
        textStyle = LocalTextStyle.current.copy(
            color = Color.White,
            fontSize = sizing.sp(35f),
        ),
        placeholder = {
            ReferenceText(
                hint,
                size = 35f,
                color = Color(0xFF999999),
            )
        },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        shape = RoundedCornerShape(sizing.dp(20f)),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = Color.Transparent,
            unfocusedBorderColor = Color.Transparent,
        ),
    )
}

/**
 * A row with no click handler. Its grey box is announced to accessibility services as a disabled
 * checkbox, with a state description saying there is no catalog data. The title gets a rounded
 * background in `swatch`, or no visible background when `swatch` is null, and wraps to at most two
 * lines.
 */
@Composable
internal fun UnavailableFilter(
    title: String,
    swatch: Color?,
    modifier: Modifier,
) {
    val sizing = LocalDonateReference.current
    Row(
        modifier.heightIn(min = 48.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(sizing.dp(54f).coerceAtLeast(20.dp))
                .background(Color(0xFF505153), RoundedCornerShape(sizing.dp(12f).coerceAtLeast(2.dp)))
                .border(
                    sizing.dp(3f).coerceAtLeast(1.dp),
                    Color(0xFF6A6B6D),
                    RoundedCornerShape(sizing.dp(12f).coerceAtLeast(2.dp)),
                )
                .semantics {
                    role = Role.Checkbox
                    disabled()
                    stateDescription = "Нет данных каталога"
                },
        )
        Spacer(Modifier.width(sizing.dp(12f).coerceAtLeast(4.dp)))
        ReferenceText(
            title,
            Modifier
                .background(
                    swatch ?: Color.Transparent,
                    RoundedCornerShape(sizing.dp(16f)),
                )
                .padding(sizing.dp(9f)),
            size = 28f,
            maxLines = 2,
        )
    }
}

/**
 * The height is the scaled 106 reference value, but the `heightIn` before it raises it to at least
 * 48dp. A filled button is white with black text; an unfilled one is dark grey with white text.
 * Disabling turns off the click through `clickable(enabled = false)` and greys the text, but keeps
 * the background.
 */
@Composable
private fun DarkFilterButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier,
    tag: String,
    filled: Boolean,
    enabled: Boolean,
) {
    val sizing = LocalDonateReference.current
    Box(
        modifier
            .heightIn(min = 48.dp)
            .height(sizing.dp(106f))
            .background(
                if (filled) Color.White else Color(0xFF424345),
                RoundedCornerShape(sizing.dp(18f)),
            )
            .testTag(tag)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        ReferenceText(
            label,
            size = 41f,
            color = if (!enabled) Color.Gray else if (filled) Color.Black else Color.White,
            maxLines = 1,
        )
    }
}
