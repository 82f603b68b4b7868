/*
 * Suspending extension that passes the catalog URL unchanged to the receiver's configureCatalog.
 */
package com.lorneto.launcher.ui.home

import com.lorneto.launcher.data.modpacks.ModpackManager

suspend fun ModpackManager.configureModpacks(url: String) {
    configureCatalog(url)
}
