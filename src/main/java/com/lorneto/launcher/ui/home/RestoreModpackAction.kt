/*
 * Suspending extension that delegates directly to the receiver's restore call, adding no logic.
 */
package com.lorneto.launcher.ui.home

import com.lorneto.launcher.data.modpacks.ModpackManager

suspend fun ModpackManager.restoreModpack() {
    restore()
}
