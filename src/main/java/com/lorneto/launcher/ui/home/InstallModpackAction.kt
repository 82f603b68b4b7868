/*
 * Suspending extension that forwards the given modpack spec unchanged to the receiver's install
 * call.
 */
package com.lorneto.launcher.ui.home

import com.lorneto.launcher.data.modpacks.ModpackManager
import com.lorneto.launcher.data.modpacks.ModpackSpec

suspend fun ModpackManager.installModpack(spec: ModpackSpec) {
    install(spec)
}
