/*
 * Builds the launcher's settings screen in Compose, with two pages that the header buttons switch
 * between: general options and game graphics. Every value shown is read from HomeUiState.settings,
 * and every change goes out through a callback. The screen itself keeps only three things: which
 * page is open, the slider position during a drag, and the document-picker launcher for saving the
 * log. The graphics page edits GameGraphicsSettings by copying the current value with one field
 * changed, while presets replace the whole object. SettingSwitch, GraphicsChoice and
 * SettingsAction are shared row builders that keep each control at least 48dp tall.
 */
package com.lorneto.launcher.ui.settings

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorneto.launcher.core.game.GameSessionLog
import com.lorneto.launcher.core.theme.Graphite
import com.lorneto.launcher.core.theme.Muted
import com.lorneto.launcher.core.theme.Snow
import com.lorneto.launcher.core.theme.YankyzzRed
import com.lorneto.launcher.data.model.GameGraphicsSettings
import com.lorneto.launcher.data.model.GraphicsPreset
import com.lorneto.launcher.ui.components.LauncherCard
import com.lorneto.launcher.ui.components.LauncherScreen
import com.lorneto.launcher.ui.home.HomeUiState
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * The screen never writes settings itself: each control calls its callback, and the new value only
 * appears once the caller passes back an updated state. The last three callbacks default to empty
 * lambdas, so a caller that omits them gets controls that visibly respond to taps but change
 * nothing.
 */
@Composable
fun SettingsScreen(
    state: HomeUiState,
    onAutoRefreshChanged: (Boolean) -> Unit,
    onIntervalChanged: (Int) -> Unit,
    onAnimationsChanged: (Boolean) -> Unit,
    onSoundsChanged: (Boolean) -> Unit,
    onLanguageChanged: (String) -> Unit,
    onClearTemporaryData: () -> Unit,
    onReset: () -> Unit,
    onGraphicsChanged: (GameGraphicsSettings) -> Unit = {},
    onOpenGuiPersonalization: () -> Unit = {},
    onAutumnLeavesChanged: (Boolean) -> Unit = {},
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // rememberSaveable keeps the selected tab across configuration changes such as rotation. false
    // means the general page, which is therefore what a fresh screen opens on.
    var graphicsPage by rememberSaveable { mutableStateOf(false) }
    val savedInterval = state.settings.refreshIntervalSeconds
    // The slider keeps its own float so that dragging does not call onIntervalChanged on every
    // frame. Keying remember on savedInterval recreates this state whenever the stored interval
    // changes, for example after a reset, so the slider jumps to the saved value instead of
    // keeping a stale drag position.
    val intervalState = remember(savedInterval) {
        mutableFloatStateOf(savedInterval.toFloat())
    }
    // The launcher is registered on every composition, not only when the button is pressed,
    // because registration has to happen during composition. The uri is null if the user cancels
    // the picker, and it is passed to saveGameLog unchanged.
    val savedLog = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("text/plain")
    ) { uri -> coroutineScope.launch { saveGameLog(context, uri) } }
    LauncherScreen(
        title = "Настройки",
        showMenu = true,
        actions = {
            TextButton(
                onClick = { graphicsPage = false },
                modifier = Modifier.heightIn(min = 48.dp)
            ) { Text("ОБЩИЕ", color = if (!graphicsPage) YankyzzRed else Muted, fontSize = 12.sp) }
            TextButton(
                onClick = { graphicsPage = true },
                modifier = Modifier.heightIn(min = 48.dp)
            ) { Text("ГРАФИКА", color = if (graphicsPage) YankyzzRed else Muted, fontSize = 12.sp) }
        },
    ) {
        // The panel receives the normalized() settings rather than the raw stored object, so
        // preset highlighting and selected choices are compared against that form.
        if (graphicsPage) {
            GraphicsSettingsPanel(
                value = state.settings.graphics.normalized(),
                onChanged = onGraphicsChanged,
            )
        } else Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The two cards share the width equally, and each has its own scroll state, so they
            // scroll independently when their content is taller than the screen.
            LauncherCard(
                Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()),
            ) {
                SettingSwitch("Автообновление", state.settings.autoRefresh, onAutoRefreshChanged)
                SettingSwitch("Анимации", state.settings.animationsEnabled, onAnimationsChanged)
                SettingSwitch("Кленовые листья", state.settings.autumnLeavesEnabled, onAutumnLeavesChanged)
                SettingSwitch("Звуки", state.settings.soundsEnabled, onSoundsChanged)
                Text("Оформление", color = Muted, fontSize = 11.sp)
                // The whole row is clickable, not just the arrow, so the entire 48dp-high strip
                // opens GUI personalization.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .clickable(onClick = onOpenGuiPersonalization),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text("🎨 Персонализация GUI", color = Snow, fontSize = 13.sp)
                        Text(
                            "Цвета, темы, прозрачность и углы диалогов",
                            color = Muted,
                            fontSize = 10.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                    Text("›", color = Snow, fontSize = 22.sp)
                }
                Row(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // Shows the stored language code in upper case, for example "ru" appears as
                    // "RU".
                    Text(
                        "Язык: ${state.settings.language.uppercase()}",
                        modifier = Modifier.weight(1f), color = Snow, fontSize = 13.sp
                    )
                    // A two-way toggle: "ru" becomes "en", and any other value, including an
                    // unexpected code, becomes "ru".
                    TextButton(
                        onClick = {
                            onLanguageChanged(if (state.settings.language == "ru") "en" else "ru")
                        },
                        modifier = Modifier.heightIn(min = 48.dp)
                    ) { Text("RU / EN", fontSize = 12.sp) }
                }
            }
            LauncherCard(
                Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()),
            ) {
                Row(
                    Modifier.fillMaxWidth().height(48.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    Text(
                        "Интервал\n${intervalState.floatValue.roundToInt()} сек.",
                        color = Muted, fontSize = 11.sp, maxLines = 2
                    )
                    // With valueRange 10..300 and steps = 28, the slider has 28 interior stops,
                    // giving 30 positions 10 seconds apart: (300 − 10) / 29 = 10, so 10, 20, …,
                    // 300. The slider is disabled while auto refresh is off, but its value is
                    // still shown. onValueChangeFinished commits the rounded value once per
                    // gesture.
                    Slider(
                        value = intervalState.floatValue,
                        onValueChange = { intervalState.floatValue = it },
                        modifier = Modifier.weight(1f),
                        enabled = state.settings.autoRefresh,
                        valueRange = 10f..300f,
                        steps = 28,
                        onValueChangeFinished = { onIntervalChanged(intervalState.floatValue.roundToInt()) }
                    )
                }
                // Whatever requestSave passes to its callback is handed to the CreateDocument
                // launcher as the suggested file name. The result then flows into the picker
                // callback registered above.
                SettingsAction("СОХРАНИТЬ ЛОГ") {
                    GameSessionLog.requestSave(context) { savedLog.launch(it) }
                }
                SettingsAction("ОЧИСТИТЬ ВРЕМЕННОЕ", onClearTemporaryData)
                SettingsAction("СБРОСИТЬ НАСТРОЙКИ", onReset)
                PushSettings()
            }
        }
    }
}

/**
 * Splits into a quality card (presets, FPS, render scale) and an effects card. The panel holds no
 * state: every tap sends a complete GameGraphicsSettings to onChanged, and all highlighting comes
 * from value.
 */
@Composable
private fun GraphicsSettingsPanel(
    value: GameGraphicsSettings,
    onChanged: (GameGraphicsSettings) -> Unit,
) {
    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        LauncherCard(
            Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()),
        ) {
            Text("КАЧЕСТВО", color = Muted, fontSize = 12.sp)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // A preset is highlighted only when the current settings equal its settings in
                // every field. After any single FPS, render or effect change, no preset stays
                // highlighted unless the result happens to match one exactly.
                GraphicsPreset.entries.forEach { preset ->
                    Button(
                        onClick = { onChanged(preset.settings) },
                        modifier = Modifier.weight(1f).heightIn(min = 48.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (value == preset.settings) YankyzzRed else Graphite
                        ),
                        contentPadding = PaddingValues(horizontal = 4.dp),
                    ) {
                        Text(
                            preset.label, fontSize = 10.sp,
                            overflow = TextOverflow.Ellipsis, maxLines = 1,
                        )
                    }
                }
            }
            // Each choice keeps every other field and replaces only the one it controls, so edits
            // never reset the other options.
            GraphicsChoice("FPS", value.fpsLimit, GameGraphicsSettings.fpsOptions) {
                onChanged(value.copy(fpsLimit = it))
            }
            GraphicsChoice("Рендер", value.resolutionPercent, GameGraphicsSettings.resolutionOptions, "%") {
                onChanged(value.copy(resolutionPercent = it))
            }
        }
        LauncherCard(
            Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()),
        ) {
            Text("ЭФФЕКТЫ", color = Muted, fontSize = 12.sp)
            SettingSwitch("Тени", value.shadows) { onChanged(value.copy(shadows = it)) }
            SettingSwitch("Отражения", value.reflections) { onChanged(value.copy(reflections = it)) }
            SettingSwitch("Вода", value.water) { onChanged(value.copy(water = it)) }
            PreviewShaderSettings()
            Text(
                "При следующем запуске игры",
                color = Muted,
                fontSize = 11.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}

/**
 * Draws one fixed 48dp-wide button per option after the label. Selection is matched by equality,
 * so if selected is not in choices, no button is highlighted. The suffix is only appended to the
 * text, for example 75 with "%" shows "75%", while onChanged still receives the bare Int.
 */
@Composable
private fun GraphicsChoice(
    label: String,
    selected: Int,
    choices: List<Int>,
    suffix: String = "",
    onChanged: (Int) -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 48.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(
            label, modifier = Modifier.weight(1f), color = Snow, fontSize = 13.sp,
            overflow = TextOverflow.Ellipsis, maxLines = 1,
        )
        // Buttons are laid out in list order with no wrapping, so long choice lists compete with
        // the label for row width, and the label, being the only weighted child, shrinks and
        // ellipsizes first.
        choices.forEach { choice ->
            TextButton(
                onClick = { onChanged(choice) },
                modifier = Modifier
                    .width(48.dp)
                    .heightIn(min = 48.dp)
                    .background(
                        if (selected == choice) YankyzzRed else Graphite,
                        RoundedCornerShape(6.dp),
                    ),
                contentPadding = PaddingValues(0.dp),
            ) {
                Text("$choice$suffix", color = Snow, fontSize = 12.sp, maxLines = 1)
            }
        }
    }
}

/**
 * Public so other screens can reuse it. The test tag is built from the label, so renaming a label
 * changes the tag that UI tests look up, and two switches with the same label on one screen share
 * a tag.
 */
@Composable
fun SettingSwitch(label: String, checked: Boolean, onChanged: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 48.dp), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(
            label, modifier = Modifier.weight(1f), color = Snow, fontSize = 13.sp,
            overflow = TextOverflow.Ellipsis, maxLines = 1,
        )
        // Passing onChanged straight through means the switch only flips once the caller feeds
        // back a new checked value; an empty callback leaves it stuck.
        Switch(checked, onChanged, Modifier.testTag("setting-$label"))
    }
}

/**
 * A full-width button with tight horizontal padding; long labels are cut to one line with an
 * ellipsis instead of growing the button's height.
 */
@Composable
private fun SettingsAction(label: String, action: () -> Unit) {
    Button(action, Modifier.fillMaxWidth().heightIn(min = 48.dp), contentPadding = PaddingValues(horizontal = 8.dp)) {
        Text(
            label,
            fontSize = 11.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}
