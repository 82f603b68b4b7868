/*
 * Shows a modal confirmation dialog that hides its window's system bars and centers a scrollable
 * panel within the safe area. The appearance is resolved once for each value of personalize: null
 * selects the Visual03 panel and buttons, and a GuiDialogAppearance selects a Material Surface and
 * buttons colored from it. Both shells wrap the same content lambda, so text, spacing and
 * scrolling match in either style. Accept sets a remembered flag before calling onConfirm, while
 * cancel calls onCancel directly from both the button and the dialog's dismiss request.
 */
package com.lorneto.launcher.game

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeContentPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.lorneto.launcher.data.local.GuiDialogStyleStore
import com.lorneto.launcher.data.model.GuiDialogAppearance

/**
 * Confirmation dialog with accept and cancel actions.
 *
 * When [personalize] is set and the stored dialog style is customized, the dialog is drawn
 * with that style; otherwise the stock Visual03 panel and buttons are used.
 */
@Composable
fun DonorConfirmation(
    title: String,
    text: String,
    enabled: Boolean = true,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
    personalize: Boolean = false,
) {
    // The stored appearance is used only when personalization is requested and the style is customized.
    val context = LocalContext.current
    // Keyed only on personalize, so the store is read once per key value and later changes to the
    // stored style are not seen until personalize changes or this call leaves composition.
    val appearance = remember(personalize) {
        if (!personalize) {
            null
        } else {
            // A stored style that exists but is not customized also gives null, which falls back
            // to the stock look.
            val style = GuiDialogStyleStore.read(context)
            if (style.customized) GuiDialogAppearance(style) else null
        }
    }
    // Latches after the first confirm so onConfirm fires at most once.
    val answered = remember(title, text) { mutableStateOf(false) }
    // With outside taps disabled, only the back action (via onDismissRequest) and the cancel
    // button reach onCancel; turning off the platform width lets the box below span the whole
    // dialog window.
    Dialog(
        onDismissRequest = onCancel,
        properties = DialogProperties(
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        // Inside a Compose Dialog this view is hosted by the dialog's own window, which is why its
        // parent is probed for DialogWindowProvider below.
        val view = LocalView.current

        // Keyed on view, so the bars are hidden again if the hosting view changes; when the cast
        // fails no window is touched and the dialog still shows.
        DisposableEffect(view) {
            // Hide the system bars of the dialog window; they can be revealed by a swipe.
            val window = (view.parent as? DialogWindowProvider)?.window
            if (window != null) {
                val controller = WindowCompat.getInsetsController(window, window.decorView)
                controller.hide(WindowInsetsCompat.Type.systemBars())
                controller.systemBarsBehavior =
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
            // Nothing is restored on dispose; the settings only affect the dialog window, which
            // goes away with the dialog.
            onDispose { }
        }
        // Constraints are measured after both paddings, so maxHeight below is what remains. For
        // example, an 800 dp window with 72 dp of insets and 24 dp of margin leaves 704 dp.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                // Safe area first, then a 12 dp margin.
                .safeContentPadding()
                .padding(12.dp),
            contentAlignment = Alignment.Center,
            propagateMinConstraints = false,
        ) {
            // Captured here because maxHeight is only readable inside the BoxWithConstraints
            // scope.
            val maxPanelHeight = maxHeight
            // Width is capped and relative; height never exceeds the available space.
            val modifier = Modifier
                .widthIn(max = 540.dp)
                .fillMaxWidth(0.88f)
                .heightIn(max = maxPanelHeight)

            // Built as a lambda so the same column can be passed to whichever shell is chosen at
            // the end.
            val content: @Composable () -> Unit = {
                Column(
                    modifier = Modifier
                        // Scrolls when the content is taller than the panel.
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // A translucent appearance paints its base color behind each text.
                    val textSurface = if (appearance?.translucent == true) {
                        // The translucent check already proves appearance is non-null here, which
                        // lets base be read without a null check.
                        Modifier.background(Color(appearance.base))
                    } else {
                        Modifier
                    }
                    // The title is cut at two lines, while the body text below has no line limit
                    // and relies on the column's scrolling.
                    Text(
                        text = title,
                        modifier = textSurface,
                        color = appearance?.let { Color(it.ink) } ?: Color.White,
                        fontSize = 18.sp,
                        maxLines = 2,
                    )
                    // Falls back to light gray when no appearance is set, keeping the body dimmer
                    // than the white title.
                    Text(
                        text = text,
                        modifier = textSurface,
                        color = appearance?.let { Color(it.muted) } ?: Color.LightGray,
                        fontSize = 13.sp,
                    )
                    // Both actions share the row equally.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // This branch mirrors the shell choice at the end, so stock buttons always
                        // sit in the stock panel and styled buttons in the Surface.
                        if (appearance == null) {
                            Visual03Button(
                                label = "Подтвердить",
                                onClick = {
                                    if (!answered.value && enabled) {
                                        // Set before onConfirm so a second tap arriving before
                                        // recomposition still sees the latch and is ignored.
                                        answered.value = true
                                        onConfirm()
                                    }
                                },
                                modifier = Modifier.weight(1f).testTag("donor-confirm-accept"),
                                enabled = enabled && !answered.value,
                                background = "bg_button_red",
                            )
                            // Cancel has no enabled or latch guard, so it stays tappable while
                            // confirm is disabled or already used.
                            Visual03Button(
                                label = "Отмена",
                                onClick = onCancel,
                                modifier = Modifier.weight(1f).testTag("donor-confirm-cancel"),
                                background = "bg_button_red_unfilled",
                            )
                        } else {
                            // The accept button is at least 48 dp tall, and its rounding comes
                            // from innerRadius, not from the outer radius used for the Surface.
                            Button(
                                onClick = {
                                    if (!answered.value && enabled) {
                                        answered.value = true
                                        // Same guard as the stock branch, so both styles keep the
                                        // at-most-once confirm rule.
                                        onConfirm()
                                    }
                                },
                                modifier = Modifier.weight(1f).heightIn(min = 48.dp)
                                    .testTag("donor-confirm-accept"),
                                enabled = enabled && !answered.value,
                                shape = RoundedCornerShape(appearance.innerRadius.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = Color(appearance.accent),
                                    contentColor = Color(appearance.primaryText),
                                ),
                                border = appearance.visibleAccentStroke
                                    ?.let { BorderStroke(1.dp, Color(it)) },
                            ) { Text("Подтвердить", maxLines = 1, overflow = TextOverflow.Ellipsis) }
                            // Uses the secondary color as fill with ink text and keeps
                            // OutlinedButton's default border, unlike accept, whose border appears
                            // only when visibleAccentStroke is non-null.
                            OutlinedButton(
                                onClick = onCancel,
                                modifier = Modifier.weight(1f).heightIn(min = 48.dp)
                                    .testTag("donor-confirm-cancel"),
                                shape = RoundedCornerShape(appearance.innerRadius.dp),
                                colors = ButtonDefaults.outlinedButtonColors(
                                    containerColor = Color(appearance.secondary),
                                    contentColor = Color(appearance.ink),
                                ),
                            ) { Text("Отмена", maxLines = 1, overflow = TextOverflow.Ellipsis) }
                        }
                    }
                }
            }

            // The same modifier sizes either shell. widthIn applies first, so fillMaxWidth takes
            // 0.88 of the capped width: a 400 dp box gives 352 dp, and anything over 540 dp gives
            // 475.2 dp.
            if (appearance == null) {
                // The stock panel is looked up by this resource-style name; the content is passed
                // through unchanged.
                Visual03Panel(
                    name = "bg_rectangle_black_orange_small_dgr",
                    modifier = modifier,
                ) { content() }
            } else {
                // Personalized shell drawn with the stored appearance.
                Surface(
                    modifier = modifier,
                    shape = RoundedCornerShape(appearance.radius.dp),
                    color = Color(appearance.surface),
                ) { content() }
            }
        }
    }
}
