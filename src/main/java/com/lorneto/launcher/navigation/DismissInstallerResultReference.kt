/*
 * Wraps a HomeViewModel as a zero-argument bound function reference, so that invoking it calls
 * dismissInstallerResult on that view model and it can be passed around as a plain callback.
 */
package com.lorneto.launcher.navigation

import com.lorneto.launcher.ui.home.HomeViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class DismissInstallerResultReference(
    viewModel: HomeViewModel,
) : FunctionReferenceImpl(
    0,
    viewModel,
    HomeViewModel::class.java,
    "dismissInstallerResult",
    "dismissInstallerResult()V",
    0,
),
    () -> Any? {
    override fun invoke() {
        (receiver as HomeViewModel).dismissInstallerResult()
    }
}
