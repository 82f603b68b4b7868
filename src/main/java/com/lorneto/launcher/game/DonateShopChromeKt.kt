/*
 * Provides the shared chrome for the donate-shop screens: panel backgrounds, red or blue action
 * buttons, icon buttons and a full-screen popup dialog, plus helpers that clean text and format
 * numbers. Every composable first reads LocalDonate106. When it holds a value, the code either
 * hands off to the Donate106 variants or uses it as a scale for sizes and font sizes. When it is
 * null, the code falls back to fixed dp and sp values and to drawables from
 * DonateArtworkResources. DonatePopup builds its header from DonatePanel, and DonateActionButton
 * draws its fallback body through DonatePanel, so the background lookup rules live in one place.
 */
@file:JvmName("DonateShopChromeKt")

package com.lorneto.launcher.game

import android.view.WindowManager
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeContentPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.lorneto.launcher.core.game.ClientBranding
import com.lorneto.launcher.core.game.NativeDialogContent
import java.util.Locale

internal val DonateBlack = Color(0xFF252525)

internal val DonateRed = Color(0xFFE2310C)

internal val DonateGold = Color(0xFFFFC700)

internal val DonateBlue = Color(0xFF4D5877)

/**
 * NativeDialogContent.stripColors removes colour codes first, so ClientBranding.text only ever
 * receives the stripped string.
 */
internal fun donateText(value: String): String =
    ClientBranding.text(NativeDialogContent.stripColors(value))

/**
 * Groups thousands with Locale.ROOT so the separator is always a comma, then swaps each comma for
 * a space: 1234567 becomes "1,234,567" and then "1 234 567", -1500 gives "-1 500", and 0 gives
 * "0".
 */
internal fun donateNumber(value: Int): String =
    String.format(Locale.ROOT, "%,d", value).replace(',', ' ')

@Composable
internal fun DonatePanel(
    name: String,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    // The background uses matchParentSize, so it takes the Box size set by the content and never
    // enlarges it; the content is composed after it and draws on top.
    Box(modifier, contentAlignment = Alignment.TopStart) {
        val donate = LocalDonate106.current
        // The first match wins: a Donate106Surface when LocalDonate106 is set and the name is in
        // donate106SurfaceNames, then a Gui106 primitive, then a Gui106 shape (both only while
        // LocalGui106 is true), and otherwise the drawable found by name.
        if (donate != null && name in donate106SurfaceNames) {
            Donate106Surface(name, Modifier.matchParentSize())
        } else if (LocalGui106.current && name in Gui106Primitives.values) {
            Gui106PrimitiveBackground(name, Modifier.matchParentSize())
        } else if (LocalGui106.current && name in Gui106Shapes.supported) {
            Gui106Shape(name, Modifier.matchParentSize())
        } else {
            DonateDrawable(DonateArtworkResources.find(name), Modifier.matchParentSize())
        }
        content()
    }
}

@Composable
internal fun DonateActionButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    blue: Boolean = false,
    tag: String = "",
    basket: Boolean = false,
    visualHeight: Float = 26f,
    labelSize: Float = 9f,
    neutral: Boolean = false,
) {
    // With LocalDonate106 set, every argument goes to Donate106Action and the fallback below is
    // skipped; visualHeight and labelSize are read only on that path.
    val donate = LocalDonate106.current
    if (donate != null) {
        Donate106Action(
            label,
            onClick,
            modifier,
            enabled,
            blue,
            tag,
            basket,
            visualHeight,
            labelSize,
            neutral,
        )
        return
    }
    // The same interaction source is passed to clickable so collectIsPressedAsState sees presses;
    // the indication is null, so the alpha change is the only press feedback.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // Disabled wins over pressed in the alpha choice: 0.5 when disabled, 0.85 while pressed,
    // otherwise 1. heightIn keeps at least 48dp of touch height, and the test tag is added only
    // for a non-blank tag.
    DonatePanel(
        if (blue) "bg_button_blue_cr5_t1_white" else "bg_button_red_cr5_t1_white",
        modifier
            .heightIn(min = 48.dp)
            .alpha(if (!enabled) 0.5f else if (pressed) 0.85f else 1f)
            .then(if (tag.isBlank()) Modifier else Modifier.testTag(tag))
            .clickable(interaction, null, enabled, role = Role.Button, onClick = onClick),
    ) {
        Row(
            Modifier.fillMaxWidth().align(Alignment.Center).padding(horizontal = 10.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The basket variant puts a 17dp tinted icon and a 5dp gap before the label.
            if (basket) {
                DonateDrawable(DonateArtworkResources.find("ic_basket_small"), Modifier.size(17.dp))
                Spacer(Modifier.width(5.dp))
            }
            // Uppercasing with Locale.ROOT gives the same letters on every device locale; long
            // labels wrap to two lines and then end in an ellipsis.
            Text(
                label.uppercase(Locale.ROOT),
                color = Color.White,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Composable
internal fun DonateIconButton(
    resource: String,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tag: String = "",
) {
    // A fixed 48dp touch box with a centred 24dp tinted icon. The label serves as both the content
    // description and the click label, since nothing visible carries text.
    Box(
        modifier
            .size(48.dp)
            .then(if (tag.isBlank()) Modifier else Modifier.testTag(tag))
            .semantics { contentDescription = label }
            .clickable(role = Role.Button, onClickLabel = label, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        DonateDrawable(
            DonateArtworkResources.find(resource),
            Modifier.size(24.dp),
        )
    }
}

@Composable
internal fun DonatePopup(
    title: String,
    onDismiss: () -> Unit,
    showClose: Boolean = false,
    confirmation: Boolean = false,
    result: Boolean = false,
    input: Boolean = false,
    bodyForMeasurement: String = "",
    content: @Composable ColumnScope.() -> Unit,
) {
    // Outside taps never dismiss; onDismiss runs on other dismiss requests such as back, or from
    // the close control. Platform default width is off, so the panel width below is set entirely
    // by this code.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false),
    ) {
        val view = LocalView.current
        // Draw the dialog window edge-to-edge with the system bars hidden.
        DisposableEffect(view) {
            // The dialog window is reached through the parent of the composed view; if that parent
            // is not a DialogWindowProvider, no window setting is changed.
            val dialogWindow = (view.parent as? DialogWindowProvider)?.window
            dialogWindow?.let { window ->
                WindowCompat.setDecorFitsSystemWindows(window, false)
                // The resize mode, together with imePadding below, lets the content area shrink
                // when the soft keyboard opens.
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
                window.setDimAmount(0.4f)
                val insets = WindowCompat.getInsetsController(window, window.decorView)
                insets.hide(WindowInsetsCompat.Type.systemBars())
                // Hidden bars reappear briefly on a swipe from the edge and then hide again.
                insets.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
            // Nothing is restored when the effect leaves composition.
            onDispose { }
        }
        // Because the decor no longer fits system windows, safeContentPadding and imePadding keep
        // the panel clear of bars, cutouts and the keyboard. maxHeight and maxWidth here are
        // measured after that padding and the 12dp margin.
        BoxWithConstraints(
            Modifier
                .fillMaxSize()
                .safeContentPadding()
                .imePadding()
                .padding(12.dp),
            contentAlignment = Alignment.Center,
        ) {
            val maxPopupHeight = maxHeight
            val donate = LocalDonate106.current
            // compactPopup is true only with LocalDonate106 set, so every scale!! below sits
            // inside a compactPopup branch where scale is non-null.
            val compactPopup = donate != null && (confirmation || result || input)
            val scale = donate
            val density = LocalDensity.current
            val textMeasurer = rememberTextMeasurer()
            val textStyle = LocalTextStyle.current.copy(
                fontSize = if (scale == null) 11.sp else scale.sp(11f),
                fontWeight = FontWeight.Bold,
            )
            // The confirmation width fits two buttons. Each label is measured in bold scaled 11sp,
            // padded by scale.dp(14f) and raised to at least scale.dp(70f). Then 70dp plus
            // scale.dp(10f) is added and the sum is capped at maxWidth. If scale.dp returned its
            // argument and the labels measured 90dp and 50dp, that gives 104 + 70 + 70 + 10 =
            // 254dp. Without a scale the value is maxWidth and is never read.
            val compactWidth = if (scale == null) {
                maxWidth
            } else {
                val leftButtonWidth = with(density) { textMeasurer.measure("ПОДТВЕРДИТЬ", textStyle).size.width.toDp() } + scale.dp(14f)
                val rightButtonWidth = with(density) { textMeasurer.measure("ОТМЕНА", textStyle).size.width.toDp() } + scale.dp(14f)
                (leftButtonWidth.coerceAtLeast(scale.dp(70f)) +
                    rightButtonWidth.coerceAtLeast(scale.dp(70f)) + 70.dp + scale.dp(10f))
                    .coerceAtMost(maxWidth)
            }
            // The result and input width is the widest of three values, capped at maxWidth. The
            // first is a fixed shell: scale.dp(160f) + 136dp for input, scale.dp(118f) otherwise.
            // The second is the uppercased title plus 40dp with a close control, or 20dp without.
            // The third is bodyForMeasurement in normal scaled 10sp plus 48dp. An empty
            // bodyForMeasurement measures 0 and leaves 48dp, so the shell or the title decides.
            val contentMeasuredWidth = if (scale == null) {
                maxWidth
            } else {
                val shellWidth = if (input) scale.dp(160f) + 136.dp else scale.dp(118f)
                val headerWidth = with(density) { textMeasurer.measure(title.uppercase(Locale.ROOT), textStyle).size.width.toDp() } +
                    if (showClose) 40.dp else 20.dp
                val bodyTextStyle = textStyle.copy(
                    fontSize = scale.sp(10f),
                    fontWeight = FontWeight.Normal,
                )
                val bodyWidth = with(density) {
                    textMeasurer.measure(bodyForMeasurement.uppercase(Locale.ROOT), bodyTextStyle).size.width.toDp()
                } + 48.dp
                maxOf(shellWidth, headerWidth, bodyWidth).coerceAtMost(maxWidth)
            }
            // A compact confirmation takes compactWidth, and a compact result or input takes
            // contentMeasuredWidth. Other popups are capped at 620dp (480dp with a scale) and fill
            // 0.84 (0.68) of that cap, so a 1000dp-wide area gives 0.84 × 620 = 520.8dp. Height
            // never exceeds the available height.
            Box(
                (if (compactPopup) {
                    Modifier.width(if (confirmation) compactWidth else contentMeasuredWidth)
                } else {
                    Modifier
                        .widthIn(max = if (scale == null) 620.dp else 480.dp)
                        .fillMaxWidth(if (scale == null) 0.84f else 0.68f)
                })
                    .heightIn(max = maxPopupHeight)
                    .testTag(
                        when {
                            // When several flags are set, the tag follows result first, then
                            // input, then confirmation.
                            result -> "donate-result-panel"
                            input -> "donate-input-panel"
                            confirmation -> "donate-confirmation-panel"
                            else -> "donate-popup-panel"
                        },
                    )
                    .background(if (scale == null) Color(0xFF353535) else Donate106Colors.Dialog, RoundedCornerShape(12.dp)),
                contentAlignment = Alignment.TopStart,
            ) {
                Column(Modifier.fillMaxWidth()) {
                    DonatePanel(
                        "square_red_header",
                        Modifier
                            .fillMaxWidth()
                            .then(if (compactPopup) Modifier else Modifier.heightIn(min = 48.dp)),
                    ) {
                        // The 48dp horizontal padding leaves room for the 48dp close box in normal
                        // popups; compact popups use 20dp.
                        Text(
                            title.uppercase(Locale.ROOT),
                            modifier = Modifier
                                .align(Alignment.Center)
                                .padding(
                                    horizontal = if (showClose && compactPopup) 20.dp else if (showClose) 48.dp else 10.dp,
                                    vertical = if (compactPopup) scale!!.dp(5f) else 10.dp,
                                )
                                .testTag("donate-popup-caption"),
                            color = Color.White,
                            fontSize = if (compactPopup) scale!!.sp(11f) else 16.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                            maxLines = 2,
                        )
                    }
                    // weight with fill = false lets the body shrink to its content but stop at the
                    // height left under the header, where verticalScroll takes over, so the header
                    // stays visible for long content.
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .weight(1f, fill = false)
                            .verticalScroll(rememberScrollState())
                            .then(
                                if (result || input) {
                                    // Result and input bodies get only bottom padding; no side or
                                    // top padding is added here.
                                    Modifier.padding(bottom = if (scale == null) 10.dp else scale.dp(10f))
                                } else if (compactPopup) {
                                    Modifier.padding(start = 30.dp, top = 24.dp, end = 30.dp, bottom = scale!!.dp(10f))
                                } else {
                                    Modifier.padding(if (scale == null) 14.dp else 20.dp)
                                },
                            ),
                        verticalArrangement = Arrangement.spacedBy(if (compactPopup) 0.dp else 12.dp),
                    ) {
                        content()
                    }
                }
                // The close box is composed after the column, so it sits above the header at the
                // top end. Its description is the same fixed string for every popup type, and
                // tapping it calls onDismiss.
                if (showClose) {
                    Box(
                        Modifier
                            .align(Alignment.TopEnd)
                            .size(48.dp)
                            .testTag("donate-receipt-x")
                            .semantics { contentDescription = "Закрыть результат" }
                            .clickable(role = Role.Button, onClick = onDismiss),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // The icon is 24dp with 5dp insets without a scale, or scale.dp(11f) with
                        // scale.dp(5f) insets, pinned to the top end of the 48dp box.
                        DonateDrawable(
                            DonateArtworkResources.find("ic_close_old"),
                            Modifier
                                .align(Alignment.TopEnd)
                                .padding(
                                    top = if (scale == null) 5.dp else scale.dp(5f),
                                    end = if (scale == null) 5.dp else scale.dp(5f),
                                )
                                .size(if (scale == null) 24.dp else scale.dp(11f)),
                        )
                    }
                }
            }
        }
    }
}
