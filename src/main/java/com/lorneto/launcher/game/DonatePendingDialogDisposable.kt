/*
 * Provides a DisposableEffect cleanup result that does nothing when disposed.
 */
package com.lorneto.launcher.game

import androidx.compose.runtime.DisposableEffectResult

internal class DonatePendingDialogDisposable : DisposableEffectResult {
    override fun dispose() { }
}
