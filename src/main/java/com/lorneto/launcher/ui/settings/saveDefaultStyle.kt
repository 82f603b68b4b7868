/*
 * Resets dialog styling to GuiDialogStyle.DEFAULT. The default is written through
 * GuiDialogStyleStore on the IO dispatcher. Only a successful write resets the editor's draft, hex
 * input, pending flag and error text to match.
 */
package com.lorneto.launcher.ui.settings

import android.content.Context

import androidx.compose.runtime.MutableState

import com.lorneto.launcher.data.local.GuiDialogStyleStore
import com.lorneto.launcher.data.model.GuiDialogStyle

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveDefaultStyle(
    context: Context,
    draft: MutableState<GuiDialogStyle>,
    customHex: MutableState<String>,
    pendingHex: MutableState<Boolean>,
    hexError: MutableState<String>,
    feedback: MutableState<String>,
    saving: MutableState<Boolean>,
) {
    val saved = withContext(Dispatchers.IO) {
        GuiDialogStyleStore.save(context, GuiDialogStyle.DEFAULT)
    }
    if (saved) {
        draft.value = GuiDialogStyle.DEFAULT
        customHex.value = GuiDialogStyle.DEFAULT.customHex
        pendingHex.value = false
        hexError.value = ""
        feedback.value = "Исходное оформление восстановлено и сохранено"
    } else {
        feedback.value = "Не удалось сохранить стандартные настройки"
    }
    // Runs on both outcomes, so saving ends false even when the write fails.
    saving.value = false
}
