/*
 * Draws a rounded, single-line text field whose text is owned by the caller: the caller passes the
 * current value in, and every edit is sent back through onValueChange after cleaning. The next
 * flag picks the keyboard action key. Done clears focus, hides the keyboard and then runs onDone,
 * while Next moves focus to the following field. A local focus flag, updated by the field itself,
 * switches the border colour between the accent and a faded muted tone.
 */
package com.lorneto.launcher.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorneto.launcher.core.theme.GraphiteCard
import com.lorneto.launcher.core.theme.Muted
import com.lorneto.launcher.core.theme.Snow
import com.lorneto.launcher.core.theme.YankyzzRed

/**
 * Single-line text-entry widget.
 *
 * [secret] masks the characters.
 * [limit] caps the accepted length; line breaks are stripped.
 */
@Composable
fun InlineInput(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    secret: Boolean = false,
    limit: Int = 128,
    placeholder: String = label,
    next: Boolean = false,
    enabled: Boolean = true,
    onDone: () -> Unit = {},
) {
    // Kept across recompositions and written only by onFocusChanged below, so the border follows
    // real focus rather than any caller state.
    var focused by remember { mutableStateOf(false) }
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    val shape = RoundedCornerShape(8.dp)
    // Keyed on secret so the transformation object is reused until masking is switched on or off.
    val visual = remember(secret) { if (secret) PasswordVisualTransformation() else VisualTransformation.None }
    // With secret the password keyboard type is requested, and otherwise Ascii; autocorrect is off
    // in both cases, so the keyboard does not rewrite entries such as keys or addresses.
    val options = remember(secret, next) {
        KeyboardOptions(
            keyboardType = if (secret) KeyboardType.Password else KeyboardType.Ascii,
            autoCorrectEnabled = false,
            imeAction = if (next) ImeAction.Next else ImeAction.Done,
        )
    }
    val text = TextStyle(color = Snow, fontSize = 14.sp)
    val cursor = SolidColor(YankyzzRed)
    // Rebuilt whenever the caller passes a new onDone lambda, so the latest callback is the one
    // that runs; the caller's onDone fires only after focus and keyboard have been dropped.
    val actions = remember(focusManager, keyboard, onDone) {
        KeyboardActions(
            onDone = {
                focusManager.clearFocus()
                keyboard?.hide()
                onDone()
            },
            onNext = { focusManager.moveFocus(FocusDirection.Next) },
        )
    }

    // The contentDescription carries the label for accessibility, since the label itself is only
    // ever shown as placeholder text.
    val containerModifier = modifier
        .fillMaxWidth()
        .heightIn(min = 48.dp)
        .background(GraphiteCard, shape)
        .border(1.dp, if (focused) YankyzzRed else Muted.copy(alpha = 0.35f), shape)
        .onFocusChanged { focused = it.isFocused }
        .semantics { contentDescription = label }

    // Cleaning strips line breaks before cutting to the limit, so breaks never use up length: with
    // limit 4, a paste of "ab\ncdef" becomes "abcdef" and then "abcd". A value passed in by the
    // caller is shown untouched until the next edit.
    BasicTextField(
        value = value,
        onValueChange = { typed ->
            val bounded = typed.replace("\n", "").replace("\r", "").take(limit)
            onValueChange(bounded)
        },
        modifier = containerModifier,
        enabled = enabled,
        singleLine = true,
        textStyle = text,
        cursorBrush = cursor,
        keyboardOptions = options,
        keyboardActions = actions,
        visualTransformation = visual,
        decorationBox = { inner ->
            Box(
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The check uses the caller's value, so any typed text, whitespace included,
                // hides the placeholder. It is drawn before inner, so typed text and cursor sit on
                // top of it.
                if (value.isEmpty()) {
                    Text(
                        text = placeholder,
                        color = Muted,
                        fontSize = 13.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // The decoration box must call inner exactly once, because inner is the editable
                // text itself; leaving it out would leave nothing to type into.
                inner()
            }
        },
    )
}
