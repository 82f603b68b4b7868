/*
 * Suspending extension that delegates directly to the receiver's recover call, adding no logic.
 */
package com.lorneto.launcher.ui.home

import com.lorneto.launcher.data.modpacks.ModpackManager

suspend fun ModpackManager.recoverModpack() {
    recover()
}
