/*
 * Persists a chosen style snapshot through GuiDialogStyleStore on the IO dispatcher. After a
 * successful write, the snapshot becomes the draft and its customHex replaces the hex input.
 */
package com.lorneto.launcher.ui.settings

import android.content.Context

import androidx.compose.runtime.MutableState

import com.lorneto.launcher.data.local.GuiDialogStyleStore
import com.lorneto.launcher.data.model.GuiDialogStyle

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveSnapshotStyle(
    context: Context,
    snapshot: GuiDialogStyle,
    draft: MutableState<GuiDialogStyle>,
    customHex: MutableState<String>,
    pendingHex: MutableState<Boolean>,
    feedback: MutableState<String>,
    saving: MutableState<Boolean>,
) {
    val saved = withContext(Dispatchers.IO) {
        GuiDialogStyleStore.save(context, snapshot)
    }
    if (saved) {
        draft.value = snapshot
        customHex.value = snapshot.customHex
        // Clearing pendingHex marks the hex input as matching the saved style, while a failed save
        // keeps the current draft untouched.
        pendingHex.value = false
        feedback.value = "Сохранено · новые игровые диалоги используют выбранный стиль"
    } else {
        feedback.value = "Не удалось сохранить настройки"
    }
    saving.value = false
}
