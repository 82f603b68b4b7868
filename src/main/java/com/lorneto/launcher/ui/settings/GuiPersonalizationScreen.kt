/*
 * Edits the game's dialog style (colour, theme, opacity and corner style) as a local draft, and
 * writes it to GuiDialogStyleStore only when Apply or Reset is pressed. The draft starts from
 * GuiDialogStyleStore.read and survives recreation through a String Saver built on
 * GuiDialogStyleCodec. Each control copies the draft with customized = true, and DialogPreview
 * renders it through NativeGameDialog straight away. The hex text field keeps its own text plus a
 * pending flag, so typed text reaches the draft only through OK or Apply. While a save runs, the
 * saving flag disables the inputs and buttons until the coroutine finishes.
 */
package com.lorneto.launcher.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Colorize
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.lorneto.launcher.core.theme.Muted
import com.lorneto.launcher.core.theme.Snow
import com.lorneto.launcher.data.local.GuiDialogStyleStore
import com.lorneto.launcher.data.model.GuiCornerStyle
import com.lorneto.launcher.data.model.GuiDialogContrast
import com.lorneto.launcher.data.model.GuiDialogPalette
import com.lorneto.launcher.data.model.GuiDialogStyle
import com.lorneto.launcher.data.model.GuiDialogStyleCodec
import com.lorneto.launcher.data.model.GuiDialogTheme
import com.lorneto.launcher.game.NativeGameDialog
import com.lorneto.launcher.ui.components.LauncherCard
import com.lorneto.launcher.ui.components.LauncherScreen
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Colours used only on this screen: the page background, unselected toggle buttons, and accent
 * text and icons.
 */
private val graphitePage = Color(0xFF0F141D)
private val graphitePanel = Color(0xFF1A283C)
private val blueHint = Color(0xFF8ABEFF)

@Composable
fun GuiPersonalizationScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so the same Saver instance is reused across recompositions. It converts the draft
    // to and from GuiDialogStyleCodec's String form, which lets rememberSaveable keep it in saved
    // instance state.
    val saver = remember {
        Saver<GuiDialogStyle, String>(
            save = { GuiDialogStyleCodec.encode(it) },
            restore = GuiDialogStyleCodec::decode
        )
    }
    // The store is read only when no saved draft exists, so unsaved edits survive recreation
    // instead of being replaced by the stored style.
    var draft by rememberSaveable(stateSaver = saver) {
        mutableStateOf(GuiDialogStyleStore.read(context))
    }
    // Raw text of the hex field, kept apart from draft.hex so partial or invalid input can be
    // shown without touching the draft.
    var customHex by rememberSaveable { mutableStateOf(draft.customHex) }
    // These three use plain remember, so a recreated screen starts with no save in flight, no
    // message and no hex error.
    var saving by remember { mutableStateOf(false) }
    var feedback by remember { mutableStateOf("") }
    var hexError by remember { mutableStateOf("") }
    // Set once the user types in the hex field, and cleared when OK, a swatch tap or a successful
    // save consumes that text. Apply reads it to decide whether the typed colour goes into the
    // saved style.
    var pendingHexApply by rememberSaveable { mutableStateOf(false) }

    // Persists a finished style. The draft and the hex field are replaced only after the save
    // succeeds, so a failed save leaves the on-screen edits intact and shows an error message. The
    // success text depends on whether the saved style is customized.
    fun apply(next: GuiDialogStyle) {
        saving = true
        scope.launch {
            // runCatching routes any exception thrown by the store into the failure branch instead
            // of ending the coroutine.
            runCatching { GuiDialogStyleStore.save(context, next) }
                .onSuccess {
                    draft = next
                    customHex = next.customHex
                    pendingHexApply = false
                    feedback = if (next.customized) {
                        "Оформление обновлено"
                    } else {
                        "Используется исходное оформление игры"
                    }
                }
                .onFailure {
                    feedback = "Не удалось сохранить настройки"
                }
            // Runs after either branch, which re-enables the controls that saving disabled.
            saving = false
        }
    }

    LauncherScreen(
        title = "Персонализация GUI",
        subtitle = "Создай своё оформление игровых диалогов"
    ) {
        // imePadding comes before verticalScroll, so the scrolling area shrinks above the keyboard
        // and the hex field can be scrolled into view while typing.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(graphitePage, RoundedCornerShape(12.dp))
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 10.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            SectionCard("01 · Цвет диалогов") {
                // The palette is laid out four per row; for example, ten colours give rows of 4, 4
                // and 2.
                GuiDialogPalette.colors.chunked(4).forEach { row ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        row.forEach { color ->
                            val selected = draft.customized && draft.hex == color.hex
                            Column(
                                modifier = Modifier
                                    .weight(1f)
                                    .clickable(enabled = !saving) {
                                        // Picking a swatch changes only the draft; nothing is
                                        // stored until Apply.
                                        val next = draft.copy(hex = color.hex, customized = true)
                                        draft = next
                                        // next.customHex is the draft's unchanged custom value, so
                                        // any unconfirmed text in the hex field is dropped
                                        // together with the pending flag.
                                        customHex = next.customHex
                                        pendingHexApply = false
                                        hexError = ""
                                        feedback = ""
                                    }
                                    .testTag("gui-color-${color.hex.drop(1)}")
                                    .semantics {
                                        this.selected = selected
                                        contentDescription = "${color.name} ${color.hex}"
                                    }
                                    .padding(vertical = 6.dp),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                Box(
                                    modifier = Modifier
                                        .size(37.dp)
                                        .border(
                                            if (selected) 3.dp else 1.dp,
                                            if (selected) Color.White else Color(0xFF64748B),
                                            CircleShape
                                        )
                                        .padding(4.dp)
                                        .background(Color(android.graphics.Color.parseColor(color.hex)), CircleShape),
                                    contentAlignment = Alignment.Center
                                ) {
                                    if (selected) {
                                        // The check mark switches between black and white
                                        // according to GuiDialogContrast.darkTextOn, so it stays
                                        // readable on both light and dark swatches.
                                        Text(
                                            "✓",
                                            color = if (GuiDialogContrast.darkTextOn(color.hex)) Color.Black else Color.White,
                                            fontWeight = FontWeight.Bold,
                                            fontSize = 16.sp
                                        )
                                    }
                                }
                                Text(
                                    color.name,
                                    color = if (selected) Snow else Muted,
                                    fontSize = 10.sp,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    textAlign = TextAlign.Center
                                )
                            }
                        }
                        // Fills a short last row with empty weighted slots so its swatches keep
                        // the same width as those in full rows; a row of 2 colours gets 2 spacers.
                        repeat(4 - row.size) {
                            Spacer(Modifier.weight(1f))
                        }
                    }
                }
                Spacer(Modifier.height(4.dp))
                HorizontalDivider(color = Color(0xFF334155))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Icons.Outlined.Colorize, contentDescription = null, modifier = Modifier.size(18.dp), tint = blueHint)
                    Text("Свой цвет · HEX", color = Snow, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                }
                Text(
                    "Не понравился ни один? Укажи любой цвет, например #2389FF",
                    color = Muted,
                    fontSize = 12.sp
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Each edit cuts the input to 64 characters, marks the text as pending and
                    // clears the previous error.
                    OutlinedTextField(
                        value = customHex,
                        onValueChange = {
                            customHex = it.take(64)
                            pendingHexApply = true
                            hexError = ""
                        },
                        modifier = Modifier
                            .weight(1f)
                            .testTag("gui-hex"),
                        enabled = !saving,
                        label = { Text("HEX") },
                        isError = hexError.isNotEmpty(),
                        singleLine = true
                    )
                    // Null while the typed text is not a valid colour
                    val previewHex = GuiDialogStyle.normalizeHex(customHex)
                    // The preview square stays dark grey until the text normalizes, so parseColor
                    // is only ever called with a normalized value.
                    Box(
                        Modifier
                            .size(30.dp)
                            .border(1.dp, Color.White, RoundedCornerShape(5.dp))
                            .padding(3.dp)
                            .background(
                                previewHex?.let { Color(android.graphics.Color.parseColor(it)) } ?: Color.DarkGray,
                                RoundedCornerShape(3.dp)
                            )
                    )
                    // OK commits a valid typed colour to the draft and rewrites the field with its
                    // normalized form, without saving. Invalid text only sets the error shown
                    // below the row.
                    Button(
                        onClick = {
                            if (previewHex == null) {
                                hexError = "Введите HEX в формате #RRGGBB"
                            } else {
                                draft = draft.copy(hex = previewHex, customized = true, customHex = previewHex)
                                customHex = previewHex
                                pendingHexApply = false
                                hexError = ""
                                feedback = ""
                            }
                        },
                        modifier = Modifier.testTag("gui-hex-pick"),
                        enabled = !saving,
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2389FF), contentColor = Color.Black)
                    ) {
                        Text("OK")
                    }
                }
                if (hexError.isNotEmpty()) {
                    Text(hexError, color = Color(0xFFFF8B8B), fontSize = 12.sp)
                }
            }

            SectionCard("02 · Тема диалогов") {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Each theme button is highlighted when it equals draft.theme, and this holds
                    // even while customized is false.
                    listOf(
                        GuiDialogTheme.LIGHT to "Светлая",
                        GuiDialogTheme.DARK to "Тёмная",
                        GuiDialogTheme.GLASS to "Стекло"
                    ).forEach { (theme, title) ->
                        Button(
                            onClick = { draft = draft.copy(theme = theme, customized = true); feedback = "" },
                            modifier = Modifier
                                .weight(1f)
                                .testTag("gui-theme-${theme.name}"),
                            enabled = !saving,
                            colors = ButtonDefaults.buttonColors(
                                containerColor = if (draft.theme == theme) Color(0xFF2389FF) else graphitePanel,
                                contentColor = if (draft.theme == theme) Color.Black else Snow
                            ),
                            contentPadding = PaddingValues(horizontal = 5.dp)
                        ) {
                            Text(title, fontSize = 12.sp, maxLines = 1)
                        }
                    }
                }
            }

            SectionCard("03 · Прозрачность окон") {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Фон диалога", modifier = Modifier.weight(1f), fontSize = 13.sp, color = Snow)
                    Text("${draft.opacity}%", fontWeight = FontWeight.Bold, color = blueHint)
                }
                // steps = 12 gives 14 stops across 35..100, one every 5. The snapping catches
                // drags that report in-between values: 52.3 / 5 = 10.46, which rounds to 10 and
                // gives 50.
                Slider(
                    value = draft.opacity.toFloat(),
                    onValueChange = {
                        // Snap to 5% steps within 35..100
                        draft = draft.copy(
                            opacity = ((it / 5f).roundToInt() * 5).coerceIn(35, 100),
                            customized = true
                        )
                        feedback = ""
                    },
                    valueRange = 35f..100f,
                    steps = 12,
                    enabled = !saving,
                    modifier = Modifier.testTag("gui-opacity")
                )
                Text("Текст и кнопки остаются непрозрачными", fontSize = 11.sp, color = Muted)
            }

            SectionCard("04 · Скругление углов") {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    listOf(
                        GuiCornerStyle.CLASSIC to "Классическое",
                        GuiCornerStyle.ROUNDED to "Округлое"
                    ).forEach { (corners, title) ->
                        Button(
                            onClick = { draft = draft.copy(corners = corners, customized = true); feedback = "" },
                            modifier = Modifier
                                .weight(1f)
                                .testTag("gui-corners-${corners.name}"),
                            enabled = !saving,
                            colors = ButtonDefaults.buttonColors(
                                containerColor = if (draft.corners == corners) Color(0xFF2389FF) else graphitePanel,
                                contentColor = if (draft.corners == corners) Color.Black else Snow
                            )
                        ) {
                            Text(title, fontSize = 12.sp, maxLines = 1)
                        }
                    }
                }
            }

            SectionCard("05 · Предпросмотр") {
                Text("Пример игрового окна · изменения видны до сохранения", fontSize = 12.sp, color = Muted)
                DialogPreview(draft = draft)
            }

            // Shows draft.hex even when the style is not customized; in that case it is the stored
            // or reset colour rather than an active choice.
            Text("Выбранный цвет: ${draft.hex}", color = blueHint, fontSize = 12.sp)
            if (feedback.isNotEmpty()) {
                // Every failure message on this screen starts with "Не" and no success message
                // does, so that prefix alone selects the red colour.
                Text(feedback, color = if (feedback.startsWith("Не")) Color(0xFFFF8B8B) else Color(0xFF80EAB3), fontSize = 12.sp)
            }
            // customized is false both for a freshly reset style and for a stored style that was
            // never customized.
            if (!draft.customized) {
                Text("Исходное оформление игры", color = Muted, fontSize = 12.sp)
            }

            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Reset keeps the draft's other fields but clears customized and normalizes the
                // style before saving. On success it resynchronises the field, the pending flag
                // and the error; on failure the draft is left as it is. Like apply, it disables
                // the controls until the save completes.
                OutlinedButton(
                    onClick = {
                        saving = true
                        scope.launch {
                            val reset = draft.copy(customized = false).normalized()
                            runCatching { GuiDialogStyleStore.save(context, reset) }
                                .onSuccess {
                                    draft = reset
                                    customHex = reset.customHex
                                    pendingHexApply = false
                                    hexError = ""
                                    feedback = "Используется исходное оформление игры"
                                }
                                .onFailure {
                                    feedback = "Не удалось сбросить настройки"
                                }
                            saving = false
                        }
                    },
                    modifier = Modifier
                        .weight(1f)
                        .testTag("gui-reset"),
                    enabled = !saving
                ) {
                    Text("Сбросить", maxLines = 1)
                }
                // Apply always requires the field's text to normalize, even when nothing is
                // pending. An invalid field blocks the save and shows both the inline error and a
                // message.
                Button(
                    onClick = {
                        val normalized = GuiDialogStyle.normalizeHex(customHex)
                        if (normalized == null) {
                            hexError = "Введите HEX в формате #RRGGBB"
                            feedback = "Не удалось применить: неверный HEX"
                        } else {
                            // With pending text, the typed colour replaces draft.hex. For example,
                            // typing "#2389FF" and pressing Apply without OK saves that colour;
                            // otherwise the draft is saved as it stands. In both cases
                            // normalized() runs before apply.
                            val target = if (pendingHexApply) {
                                draft.copy(hex = normalized, customHex = normalized, customized = true)
                            } else {
                                draft
                            }.normalized()
                            apply(target)
                        }
                    },
                    modifier = Modifier.weight(1f).testTag("gui-apply"),
                    enabled = !saving,
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2389FF), contentColor = Color.Black)
                ) {
                    Text(text = if (saving) "Сохранение…" else "Применить")
                }
            }
        }
    }
}

/**
 * Titled card wrapper used by every numbered section; the title is drawn inside LauncherCard ahead
 * of the caller's content.
 */
@Composable
private fun SectionCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    LauncherCard {
        Text(title, color = Snow, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        content()
    }
}

/**
 * The native dialog view is created once by factory. update runs on later recompositions and
 * pushes each new draft into that same view, which is how the preview follows edits before they
 * are saved.
 */
@Composable
private fun DialogPreview(draft: GuiDialogStyle) {
    AndroidView(
        factory = { NativeGameDialog.createPreview(it, draft) },
        update = { NativeGameDialog.updatePreview(it, draft) },
        modifier = Modifier
            .fillMaxWidth()
            .testTag("gui-native-preview")
    )
}
