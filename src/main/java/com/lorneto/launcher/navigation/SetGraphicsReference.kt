/*
 * Wraps a HomeViewModel as a one-argument bound function reference whose invoke passes the given
 * GameGraphicsSettings straight to setGraphics on that view model. This lets it serve as a plain
 * (GameGraphicsSettings) callback.
 */
package com.lorneto.launcher.navigation

import com.lorneto.launcher.data.model.GameGraphicsSettings
import com.lorneto.launcher.ui.home.HomeViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SetGraphicsReference(
    viewModel: HomeViewModel,
) : FunctionReferenceImpl(
    1,
    viewModel,
    HomeViewModel::class.java,
    "setGraphics",
    "setGraphics(Lcom/lorneto/launcher/data/model/GameGraphicsSettings;)V",
    0,
),
    (GameGraphicsSettings) -> Any? {
    override fun invoke(value: GameGraphicsSettings) {
        (receiver as HomeViewModel).setGraphics(value)
    }
}
