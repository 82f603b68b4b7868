/*
 * Supplies a disposable effect result whose dispose step releases nothing.
 */
package com.lorneto.launcher.game

import androidx.compose.runtime.DisposableEffectResult

private class DonatePopupDisposable : DisposableEffectResult {
    override fun dispose() {
        // Nothing to release.
    }
}
