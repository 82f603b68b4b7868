/*
 * Builds a remembered no-argument callback that, on each call, launches a coroutine in the
 * composition's scope, which passes the route "home" to navigateTo with the given controller.
 */
package com.lorneto.launcher.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun rememberNavigateToHomeAction(
    navController: NavHostController,
): () -> Unit {
    // This scope is cancelled when the composable leaves the composition, and any navigation
    // coroutine still running in it is cancelled too.
    val coroutineScope = rememberCoroutineScope()
    return remember(navController, coroutineScope) {
        { coroutineScope.launch { NavigateToHomeAction(navController)(this) } }
    }
}

private class NavigateToHomeAction(
    private val navController: NavHostController,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
                    navigateTo(navController, "home")
                }
}
