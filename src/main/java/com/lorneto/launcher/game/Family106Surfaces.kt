package com.lorneto.launcher.game

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

/**
 * Draws nothing; fills a required BoxScope content slot without adding any UI.
 */
private val emptySurfaceLambda: @Composable BoxScope.() -> Unit = {}
