package com.lorneto.launcher.game

import androidx.compose.runtime.DisposableEffectResult

/**
 * Result for a DisposableEffect whose effect needs no cleanup.
 */
class MarketProductDialogDisposable : DisposableEffectResult {
    // Nothing to release when the effect leaves composition.
    override fun dispose() {
    }
}
