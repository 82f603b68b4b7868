/*
 * Composable settings section that stays collapsed behind a toggle button. When expanded, it lets
 * the user pick a shader pack with the system document picker and installs it on the IO
 * dispatcher. Once a pack is installed, it shows switches that set or clear bits in a saved effect
 * mask. Installed and mask are read from PreviewEffectSettings once and then kept in local state,
 * busy blocks a second import while one runs, and info shows the result of the last import.
 */
package com.lorneto.launcher.ui.settings

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorneto.launcher.core.graphics.PcPreviewPack
import com.lorneto.launcher.core.graphics.PreviewEffectSettings
import com.lorneto.launcher.core.theme.Muted
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

@Composable
fun PreviewShaderSettings() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Only expanded uses rememberSaveable and so survives recreation; the other values are read
    // again from PreviewEffectSettings when the state is rebuilt.
    var expanded by rememberSaveable { mutableStateOf(false) }
    var installed by remember { mutableStateOf(PreviewEffectSettings.installed(context)) }
    var mask by remember { mutableIntStateOf(PreviewEffectSettings.mask(context)) }
    var busy by remember { mutableStateOf(false) }
    var info by remember { mutableStateOf<String?>(null) }
    // A null uri means the picker was dismissed, so nothing runs.
    val choose = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch {
            busy = true
            try {
                withContext(Dispatchers.IO) {
                    context.contentResolver.openInputStream(uri)?.use { input ->
                        PreviewEffectSettings.install(
                            context, input,
                        )
                    } ?: error("Cannot read")
                }
                installed = true; info = "Пакет проверен на этом устройстве."
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                info = "Не удалось проверить версию пакета или совместимость OpenGL ES."
            } catch (_: LinkageError) {
                info = "На устройстве недоступен нужный режим OpenGL ES."
            } finally {
                // Runs on every outcome, including cancellation, so the import button is enabled
                // again.
                busy = false
            }
        }
    }
    TextButton(
        { expanded = !expanded },
        modifier = Modifier.heightIn(min = 48.dp),
    ) { Text("Экспериментальная подготовка preview") }
    // Early return from the composable: while collapsed, only the header button is emitted.
    if (!expanded) return
    Text(
        "Действуют на 3D-превью предметов и транспорта при " + "следующем запуске игры.",
        color = Muted,
        fontSize = 11.sp,
    )
    TextButton(
        { choose.launch(arrayOf("*/*")) },
        enabled = !busy,
    ) { Text(if (busy) "Проверка пакета…" else "Импортировать shaders.bpc") }
    // Each switch toggles one bit of the saved effect mask.
    if (installed) listOf(
        PcPreviewPack.FXAA to "Сглаживание FXAA",
        PcPreviewPack.FILMIC to "Цветокоррекция Filmic",
        PcPreviewPack.VIGNETTE to "Виньетка",
    ).forEach { (bit, title) ->
        SettingSwitch(title, mask and bit != 0) {
            // Example: with mask 3 and bit 2, turning the switch off gives 3 and inv(2) = 1, and
            // turning it on gives 1 or 2 = 3. Every toggle is saved at once.
            mask = if (it) mask or bit else mask and bit.inv()
            PreviewEffectSettings.save(context, mask)
        }
    }
    info?.let { Text(it, color = Muted, fontSize = 11.sp) }
}
