/*
 * Suspending extension that hands the cancel request straight to the receiver's cancel call.
 */
package com.lorneto.launcher.ui.home

import com.lorneto.launcher.data.modpacks.ModpackManager

suspend fun ModpackManager.cancelModpack() {
    cancel()
}
