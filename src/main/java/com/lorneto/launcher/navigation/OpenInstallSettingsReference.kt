/*
 * Wraps a HomeViewModel as a zero-argument bound function reference, so that invoking it calls
 * openInstallSettings on that view model and it can be passed around as a plain callback.
 */
package com.lorneto.launcher.navigation

import com.lorneto.launcher.ui.home.HomeViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class OpenInstallSettingsReference(
    viewModel: HomeViewModel,
) : FunctionReferenceImpl(
    0,
    viewModel,
    HomeViewModel::class.java,
    "openInstallSettings",
    "openInstallSettings()V",
    0,
),
    () -> Any? {
    override fun invoke() {
        (receiver as HomeViewModel).openInstallSettings()
    }
}
