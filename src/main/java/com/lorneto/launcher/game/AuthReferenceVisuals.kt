/*
 * Supplies two composables for the sign-in screen: a full-screen cropped background image under a
 * dark horizontal gradient, and a single-line underlined text input. The caller owns the text; the
 * input filters each edit before passing it to onValueChange, and it keeps its own focus and
 * reveal state. Secret fields stay masked until the trailing eye button toggles them. Setting next
 * = true on every field except the last makes the keyboard action move focus forward, while Done
 * on the last field clears focus and hides the keyboard.
 */
package com.lorneto.launcher.game

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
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
import coil3.compose.AsyncImage
import com.lorneto.launcher.R

/**
 * Emits two full-size layers, the image and then the gradient; they overlap only when the caller
 * places them in a stacking container such as a Box.
 */
@Composable
fun AuthAutumnBackdrop() {
    AsyncImage(
        model = R.drawable.yankyzz_autumn_auth,
        contentDescription = null,
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Crop
    )
    // Alpha falls from 0xBB through 0x66 to 0x22 between the start and end edges, so the image is
    // most darkened on the left.
    Box(Modifier.fillMaxSize().background(Brush.horizontalGradient(listOf(Color(0xBB171A1A), Color(0x66171A1A), Color(0x22171A1A)))))
}

@Composable
fun ReferenceAuthInput(value: String, onValueChange: (String) -> Unit, label: String, secret: Boolean = false, limit: Int = 128, placeholder: String = label, next: Boolean = false, enabled: Boolean = true) {
    var focused by remember { mutableStateOf(false) }
    // Keyed on label, so a field whose label changes starts masked again.
    var revealed by remember(label) { mutableStateOf(false) }
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    // Rebuilt only when secret or revealed changes, so recomposition does not create a new
    // transformation each time.
    val visual = remember(secret, revealed) { if (secret && !revealed) PasswordVisualTransformation() else VisualTransformation.None }
    // Each edit has control characters removed before it is cut to limit, so limit counts only
    // kept characters: pasting "ab\ncd" with limit 3 gives "abcd" and then "abc".
    BasicTextField(
        value = value,
        enabled = enabled,
        onValueChange = { next -> onValueChange(next.filterNot { it.isISOControl() }.take(limit)) },
        singleLine = true,
        visualTransformation = visual,
        cursorBrush = SolidColor(Color(0xFFE8C777)),
        textStyle = TextStyle(color = Color.White, fontSize = 14.sp),
        keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = if (secret) KeyboardType.Password else KeyboardType.Ascii, imeAction = if (next) ImeAction.Next else ImeAction.Done),
        keyboardActions = remember(focusManager, keyboard) { KeyboardActions(onNext = { focusManager.moveFocus(FocusDirection.Next) }, onDone = { focusManager.clearFocus(); keyboard?.hide() }) },
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).onFocusChanged { focused = it.isFocused }.semantics { contentDescription = label }
            .drawBehind {
                drawLine(
                    color = if (focused) Color(0xFFE8C777) else Color(0xFF92928B),
                    start = Offset(0f, size.height - 1.dp.toPx()),
                    end = Offset(size.width, size.height - 1.dp.toPx()),
                    strokeWidth = 1.dp.toPx()
                )
            },
        decorationBox = { inner ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the text all the width left over beside the optional 48dp eye
                // button.
                Box(modifier = Modifier.weight(1f).padding(vertical = 10.dp), contentAlignment = Alignment.CenterStart) {
                    // The placeholder appears only while the caller's value is empty.
                    if (value.isEmpty()) {
                        Text(
                            placeholder,
                            color = Color(0xFFD6D4CC),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            fontSize = 13.sp
                        )
                    }
                    // Drawn after the placeholder so the cursor paints over it; BasicTextField
                    // expects the inner field to be placed exactly once.
                    inner()
                }
                if (secret) {
                    // canFocus = false keeps Next focus traversal from stopping on the button, so
                    // moveFocus reaches the following field; the button is disabled along with the
                    // input.
                    IconButton(onClick = { revealed = !revealed }, enabled = enabled, modifier = Modifier.size(48.dp).focusProperties { canFocus = false }) {
                        // The description names the action the button will take, combined with the
                        // field label, and the icon shows VisibilityOff while the text is
                        // revealed.
                        Icon(
                            imageVector = if (revealed) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
                            contentDescription = (if (revealed) "Скрыть: " else "Показать: ") + label,
                            modifier = Modifier.size(18.dp),
                            tint = Color(0xFFCECDC5)
                        )
                    }
                }
            }
        }
    )
}
