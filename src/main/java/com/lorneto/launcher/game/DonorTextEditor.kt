/*
 * Shows a full-screen Compose dialog for editing one value described by a FamilyEdit: a family
 * announcement, a rank name or a token amount. Input comes from a native EditText hosted through
 * AndroidView. Its TextWatcher copies each edit into the saved draft. Save or the keyboard's Done
 * action passes the draft to onSubmit, whose boolean result either locks the dialog as accepted or
 * marks the field with an error. An optional customized style from GuiDialogStyleStore recolors
 * the surface, field and buttons; without it, fixed dark colors apply. The dialog never closes
 * itself, and closing is left to onClose.
 */
package com.lorneto.launcher.game

import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.safeContentPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider

import com.lorneto.launcher.core.game.FamilyEdit
import com.lorneto.launcher.data.local.GuiDialogStyleStore
import com.lorneto.launcher.data.model.GuiDialogAppearance
import com.lorneto.launcher.data.model.GuiDialogStyle

@Composable
internal fun DonorTextEditor(
    editor: FamilyEdit,
    onClose: () -> Unit,
    personalize: Boolean = false,
    onSubmit: (String) -> Boolean,
) {
    val context = LocalContext.current
    // The style is read once per personalize value. Only a stored style that reports customized
    // becomes an appearance, and null selects the built-in colors in every branch below.
    val style = remember(personalize) {
        if (personalize) GuiDialogStyleStore.read(context).takeIf(GuiDialogStyle::customized)?.let(::GuiDialogAppearance) else null
    }
    // The draft survives recreation and resets to editor.initial whenever rank, initial or
    // tokenAmount changes, so editing a different target starts from its own text.
    var draft by rememberSaveable(editor.rank, editor.initial, editor.tokenAmount) { mutableStateOf(editor.initial) }
    var failure by remember { mutableStateOf(false) }
    var accepted by remember { mutableStateOf(false) }
    // After the first successful submit, further calls return early, which covers the Done key as
    // well as Save. A false result sets failure, which shows as the field error until the next
    // edit clears it.
    fun submit() {
        if (accepted) return
        if (onSubmit(draft)) {
            accepted = true
        } else {
            failure = true
        }
    }

    // Outside taps are ignored, so only back or Cancel reach onClose. Turning off the platform
    // width lets the surface below size itself.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        val view = LocalView.current
        DisposableEffect(view) {
            // The window is reached through the DialogWindowProvider parent of the dialog's view;
            // if that cast fails, nothing is changed. Clearing FLAG_FULLSCREEN together with
            // ADJUST_RESIZE lets the window shrink when the keyboard opens.
            val window = (view.parent as? DialogWindowProvider)?.window
            window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            // Resize the dialog for the keyboard while keeping the system bars hidden.
            window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            onDispose { }
        }
        // safeContentPadding and imePadding are applied before the constraints are measured, so
        // maxHeight is the space left beside the bars and keyboard.
        BoxWithConstraints(
            Modifier
                .fillMaxSize()
                .safeContentPadding()
                .imePadding()
                .padding(8.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Below 160dp, for example in landscape with the keyboard open, the title is dropped
            // and the padding halved so that the field and buttons still fit.
            val compact = maxHeight < 160.dp
            Surface(
                modifier = Modifier
                    .widthIn(max = 580.dp)
                    .fillMaxWidth(0.85f)
                    .heightIn(max = maxHeight)
                    .testTag("family-editor"),
                shape = RoundedCornerShape(if (style != null) style.radius.dp else 10.dp),
                color = if (style != null) Color(style.surface) else Color(0xFF252525),
            ) {
                Column(Modifier.padding(if (compact) 8.dp else 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (!compact) {
                        // Used only when editor.title is null. tokenAmount wins over rank, so a
                        // token edit never shows a rank title.
                        val fallbackTitle = when {
                            editor.tokenAmount -> "Количество токенов"
                            editor.rank == null -> "Объявление семьи"
                            else -> "Название ранга ${editor.rank}"
                        }
                        // A translucent style gets its base color behind the title so that the
                        // text stays readable.
                        Text(editor.title ?: fallbackTitle, modifier = if (style != null && style.translucent) Modifier.background(Color(style.base)) else Modifier, color = if (style != null) Color(style.ink) else Color.White, fontSize = 18.sp, maxLines = 1)
                    }
                    // The factory runs only when the view is first created. The input type, length
                    // limit and starting text therefore come from the editor at that moment, and
                    // later draft changes are not pushed back into the field. The view is keyed on
                    // the same values as the draft, so a new target gets a new field.
                    key(editor.rank, editor.initial, editor.tokenAmount) { AndroidView(
                        factory = { context ->
                            EditText(context).apply {
                                tag = "family-editor-native-input"
                                isSingleLine = true
                                setTextColor(android.graphics.Color.WHITE)
                                setHintTextColor(0xffaaaaaa.toInt())
                                textSize = 16f
                                inputType = if (editor.tokenAmount) {
                                    InputType.TYPE_CLASS_NUMBER
                                } else {
                                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                                }
                                // The two IME flags keep the keyboard from replacing the dialog
                                // with a full-screen extract editor; DONE is the action the
                                // listener below waits for.
                                imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_FLAG_NO_FULLSCREEN or EditorInfo.IME_ACTION_DONE
                                // Caps are 6 characters for tokens (enough for 100000), 60 for
                                // announcements and 24 for rank names.
                                filters = arrayOf(
                                    InputFilter.LengthFilter(
                                        when {
                                            editor.tokenAmount -> 6
                                            editor.rank == null -> 60
                                            else -> 24
                                        },
                                    ),
                                )
                                // The text is set before the watcher is attached, and the cursor
                                // is moved to the end so that typing appends to the current value.
                                setText(draft)
                                setSelection(text.length)
                                addTextChangedListener(object : TextWatcher {
                                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                                    // Every edit refreshes draft and clears any earlier failure,
                                    // which removes the error as soon as the user changes the
                                    // text.
                                    override fun afterTextChanged(s: Editable?) {
                                        draft = s?.toString().orEmpty()
                                        failure = false
                                    }
                                })
                                // Only Done is consumed. Other actions return false and fall
                                // through to the default EditText handling.
                                setOnEditorActionListener { _, actionId, _ ->
                                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                                        submit()
                                        true
                                    } else {
                                        false
                                    }
                                }
                            }
                        },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("family-editor-input"),
                        update = { input ->
                            input.hint = editor.title ?: when {
                                editor.tokenAmount -> "От 1 до 100000"
                                editor.rank == null -> "Текст объявления"
                                else -> "Название ранга"
                            }
                            input.error = if (failure) "Проверьте текст и права доступа" else null
                            style?.let { styling ->
                                input.setTextColor(styling.ink)
                                input.setHintTextColor(styling.muted)
                                input.background = GradientDrawable().apply {
                                    setColor(styling.field)
                                    // innerRadius is in dp and is converted to pixels, e.g. 8 at
                                    // density 2.75 gives 22px. The stroke is the density truncated
                                    // to an int with a minimum of 1, so 2.75 gives 2px, roughly
                                    // 1dp.
                                    cornerRadius = styling.innerRadius * input.resources.displayMetrics.density
                                    setStroke((input.resources.displayMetrics.density).toInt().coerceAtLeast(1), styling.border)
                                }
                            }
                        },
                    ) }
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Cancel stays enabled after acceptance, so the dialog can still be closed
                        // once the value is saved.
                        OutlinedButton(
                            onClick = onClose,
                            modifier = Modifier.weight(1f).heightIn(min = 48.dp).testTag("family-editor-cancel"),
                            shape = RoundedCornerShape(if (style != null) style.innerRadius.dp else 6.dp),
                            colors = style?.let { ButtonDefaults.outlinedButtonColors(Color(it.secondary), Color(it.ink)) } ?: ButtonDefaults.outlinedButtonColors(),
                        ) { Text("Отмена", color = if (style != null) Color(style.ink) else Color.White) }
                        // Save is disabled once accepted is true. Its border appears only when the
                        // style has a visibleAccentStroke color.
                        Button(
                            onClick = ::submit,
                            modifier = Modifier.weight(1f).heightIn(min = 48.dp).testTag("family-editor-save"),
                            enabled = !accepted,
                            shape = RoundedCornerShape(if (style != null) style.innerRadius.dp else 6.dp),
                            colors = style?.let { ButtonDefaults.buttonColors(Color(it.accent), Color(it.primaryText)) } ?: ButtonDefaults.buttonColors(),
                            border = style?.visibleAccentStroke?.let { BorderStroke(1.dp, Color(it)) },
                        ) { Text("Сохранить") }
                    }
                }
            }
        }
    }
}
