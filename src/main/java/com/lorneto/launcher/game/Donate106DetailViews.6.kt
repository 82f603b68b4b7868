package com.lorneto.launcher.game

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.util.Locale

// Service choice tab: a painted panel shifted down by 6dp with a full-size
// clickable hit area laid over it.
@Composable
private fun Donate106ServiceChoice(label: String, active: Boolean, tag: String, onClick: () -> Unit) {
    // Throws IllegalStateException when no LocalDonate106 value is provided above this call.
    val m = checkNotNull(LocalDonate106.current)
    // Keyed on m because the policy reads its 6f offset through m.dp.
    remember(m) {
        MeasurePolicy { measures, constraints ->
            val caption = measures[0].measure(constraints.copy(minHeight = 0))
            // The hit area is pinned to the caption's width. minHeight 0 lets its own 48dp minimum
            // decide its height.
            val button = measures[1].measure(
                constraints.copy(
                    minWidth = caption.width,
                    maxWidth = caption.width,
                    minHeight = 0
                )
            )
            // Height covers whichever reaches lower. For example, a 60px caption at an 18px offset
            // ends at 78px, so a 144px button sets 144px.
            layout(
                caption.width,
                maxOf(caption.height + m.dp(6f).roundToPx(), button.height)
            ) {
                caption.place(0, m.dp(6f).roundToPx())
                // Placed last so it draws over the panel and takes touches first.
                button.place(0, 0)
            }
        }
    }.let { popupPolicy ->
        Layout(
            {
                // The policy reads children by index, so the panel must stay first and the Box
                // second.
                DonatePanel(
                    if (active) "bg_rectangle_yellow_hgr_cr8" else "bg_rectangle_gray_cr8",
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = m.dp(20f))
                ) {
                    // Locale.ROOT keeps the casing independent of the device language.
                    Donate106Label(
                        label.uppercase(Locale.ROOT),
                        Modifier
                            .fillMaxWidth()
                            .padding(3.dp)
                            .testTag("$tag-label"),
                        m.sp(9f),
                        if (active) donateBlack else Color.White,
                        false,
                        TextAlign.Center,
                        3
                    )
                }
                Box(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .testTag(tag)
                        .semantics {
                            contentDescription = label
                            selected = active
                        }
                        .clickable(
                            role = Role.Tab,
                            onClick = onClick
                        )
                )
            },
            Modifier,
            popupPolicy
        )
    }
}
