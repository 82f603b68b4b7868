/*
 * Hosts the launcher's navigation graph, its background polling loops, a download start gated on
 * the notification permission, and the dialogs driven by view-model state. The uiState is
 * collected once here and passed down to every screen, and each screen's actions call back into
 * the same HomeViewModel. Most moves between pages go through navigateTo, which keeps "home" at
 * the bottom of the back stack and saves the state of the pages it pops. An outside route such as
 * a notification tap arrives as pushRoute and is consumed once the graph has a current entry.
 */
package com.lorneto.launcher.navigation

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.lorneto.launcher.core.update.InstallerResult
import com.lorneto.launcher.ui.about.AboutScreen
import com.lorneto.launcher.ui.components.SeasonalDecoration
import com.lorneto.launcher.ui.components.LocalLauncherBack
import com.lorneto.launcher.ui.components.LocalLauncherNavigate
import com.lorneto.launcher.ui.diagnostics.DiagnosticsScreen
import com.lorneto.launcher.ui.downloads.DownloadsScreen
import com.lorneto.launcher.ui.home.HomeScreen
import com.lorneto.launcher.ui.home.HomeViewModel
import com.lorneto.launcher.ui.home.LauncherUpdatePrompt
import com.lorneto.launcher.ui.news.NotificationsScreen
import com.lorneto.launcher.ui.servers.ServersScreen
import com.lorneto.launcher.ui.settings.GuiPersonalizationScreen
import com.lorneto.launcher.ui.settings.SettingsScreen
import com.lorneto.launcher.ui.support.SupportScreen
import com.lorneto.launcher.runtime.RuntimeSyncOverlay
import kotlinx.coroutines.delay

/**
 * pushRoute is a one-shot request from the caller, and consumePush is called after it is handled
 * so that the same value is not acted on again.
 */
@Composable
fun LauncherApp(
    viewModel: HomeViewModel,
    pushRoute: String? = null,
    consumePush: () -> Unit = {},
) {
    // The sync overlay is composed only while runtimeSync is non-null.
    viewModel.runtimeSync?.let { RuntimeSyncOverlay(it) }
    val navController = rememberNavController()
    val backStackEntry by navController.currentBackStackEntryAsState()
    // The key includes whether a back stack entry exists, so a push that arrives before NavHost
    // has set its graph waits and runs again once the first entry appears. Routes outside the two
    // allowed ones are still consumed, but nothing navigates: a push of "servers" is dropped.
    LaunchedEffect(pushRoute, backStackEntry != null) {
        if (backStackEntry != null && pushRoute != null) {
            if (pushRoute in setOf("downloads", "notifications")) {
                navigateTo(navController, pushRoute)
            }
            consumePush()
        }
    }
    // Before the first entry exists, the current route is treated as "home".
    val currentRoute = backStackEntry?.destination?.route ?: "home"
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val lifecycleOwner = LocalLifecycleOwner.current
    // The server poll runs only while auto-refresh is on, "servers" is the current route and the
    // lifecycle is at least STARTED. A change to any key cancels the loop and starts it again, so
    // the wait begins from zero.
    LaunchedEffect(currentRoute, state.isLoadingConfig, state.settings.autoRefresh, state.settings.refreshIntervalSeconds) {
        // The interval is in seconds. Multiplying by 1000L makes the product a Long, so 30 seconds
        // becomes a 30000 ms wait without any Int overflow.
        if (!state.isLoadingConfig && currentRoute == "servers" && state.settings.autoRefresh) {
            // repeatOnLifecycle cancels the block when the lifecycle drops below STARTED and runs
            // it fresh when it returns, so a resumed screen waits a full interval before the next
            // refresh.
            lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                while (true) {
                    delay(state.settings.refreshIntervalSeconds * 1000L)
                    viewModel.refreshAllServers()
                }
            }
        }
    }
    // The news poll runs on every route. autoRefresh is read after each wait, and it is also a
    // key, so switching it restarts the loop with a fresh wait. While autoRefresh is off, the loop
    // still wakes once per interval but does not refresh.
    LaunchedEffect(lifecycleOwner, state.isLoadingConfig, state.settings.autoRefresh, state.settings.refreshIntervalSeconds) {
        if (!state.isLoadingConfig) {
            lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                while (true) {
                    delay(state.settings.refreshIntervalSeconds * 1000L)
                    if (state.settings.autoRefresh) {
                        viewModel.refreshNews()
                    }
                }
            }
        }
    }
    val context = LocalContext.current
    // The kind of download that is waiting on the permission answer is saveable, so it survives
    // activity recreation while the system dialog is open. An empty string means nothing is
    // pending.
    var pendingDownload by rememberSaveable { mutableStateOf("") }
    // The result is ignored, so the pending download starts whether the permission was granted or
    // denied. The field is cleared first so that a later result cannot start the download a second
    // time.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        val kind = pendingDownload
        pendingDownload = ""
        if (kind.isNotEmpty()) startDownload(viewModel, navController, kind)
    }
    // On Android 13 and later without POST_NOTIFICATIONS, the kind is parked and the permission is
    // requested, and the callback above starts the download. On older versions, or once the
    // permission is granted, the download starts at once.
    val requestDownload: (String) -> Unit = remember(context, viewModel, navController, permission) { { kind ->
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            pendingDownload = kind
            permission.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else startDownload(viewModel, navController, kind)
    } }
    // Pages with a menu open the support, about and diagnostics routes through this.
    val navigate = remember(navController) { { route: String -> navigateTo(navController, route) } }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
    // Screens deeper in the tree read this navigate action from the composition local instead of
    // taking it as a parameter.
    CompositionLocalProvider(LocalLauncherNavigate provides navigate) {
    NavHost(
        navController = navController,
        startDestination = "home",
        modifier = Modifier.fillMaxSize(),
    ) {
        // Each callback is remembered against navController, so its identity stays stable across
        // recompositions and HomeScreen is not handed new lambdas on every state change.
        composable("home") {
            val downloads = remember(navController) { { navigateTo(navController, "downloads") } }
            val settings = remember(navController) { { navigateTo(navController, "settings") } }
            val servers = remember(navController) { { navigateTo(navController, "servers") } }
            val notifications = remember(navController) { { navigateTo(navController, "notifications") } }
            HomeScreen(
                viewModel = viewModel,
                onOpenDownloads = downloads,
                onOpenSettings = settings,
                onOpenServers = servers,
                onOpenNotifications = notifications,
            )
        }
        composable("servers") {
            // This page uses FullPage without LauncherPage, so it provides no LocalLauncherBack.
            // Back and done are passed in directly, and both return home.
            FullPage {
            val select = rememberSelectServerAction(viewModel)
            val refresh = rememberRefreshAllServersAction(viewModel)
            val visible = rememberRefreshVisibleServersAction(viewModel)
            val home = remember(navController) { { navigateTo(navController, "home") } }
            ServersScreen(
                state = state, onSelect = select,
                onRefresh = refresh, onVisible = visible,
                onBack = home, onDone = home,
            )
            }
        }
        composable("notifications") {
            val back = remember(navController) { { navigateTo(navController, "home") } }
            LauncherPage(onBack = back) {
            val retry = remember(viewModel) { { viewModel.refreshNews() } }
            val markRead = remember(viewModel) { { id: String -> viewModel.markNewsRead(id) } }
            val markAllRead = remember(viewModel) { { viewModel.markAllNewsRead() } }
            NotificationsScreen(
                messages = state.news,
                readIds = state.readNewsIds,
                refreshing = state.isRefreshingNews,
                error = state.newsError,
                onRefresh = retry,
                onRead = markRead,
                onReadAll = markAllRead,
            )
            }
        }
        // "news" and "modpacks" are alias routes that only redirect. popUpTo with inclusive
        // removes the alias entry, so pressing back never lands on the empty redirect page.
        composable("news") {
            LaunchedEffect(Unit) {
                navController.navigate("notifications") {
                    popUpTo("news") { inclusive = true }
                    launchSingleTop = true
                }
            }
        }
        composable("modpacks") {
            LaunchedEffect(Unit) {
                navController.navigate("servers") {
                    popUpTo("modpacks") { inclusive = true }
                    launchSingleTop = true
                }
            }
        }
        composable("support") {
            val back = remember(navController) { { navigateTo(navController, "home") } }
            LauncherPage(onBack = back) {
            SupportScreen(state.launcherConfig.support)
            }
        }
        composable("settings") {
            val back = remember(navController) { { navigateTo(navController, "home") } }
            LauncherPage(onBack = back) {
            val animations = rememberSetAnimationsEnabledAction(viewModel)
            val sounds = rememberSetSoundsEnabledAction(viewModel)
            val language = rememberSetLanguageAction(viewModel)
            val autoRefresh = rememberSetAutoRefreshAction(viewModel)
            val refreshInterval = rememberSetRefreshIntervalAction(viewModel)
            val clearTemporary = rememberClearTemporaryDataAction(viewModel)
            // Bound references are remembered against viewModel, so they keep the same instance
            // across recompositions.
            val reset = remember(viewModel) { viewModel::resetSettings }
            val graphics = remember(viewModel) { viewModel::setGraphics }
            val autumnLeaves = rememberSetAutumnLeavesEnabledAction(viewModel)
            // This navigation skips navigateTo, so the page stacks above settings, and its back
            // action on the next route pops back to settings rather than jumping home.
            val guiPersonalization = remember(navController) { { navController.navigate("gui-personalization") { launchSingleTop = true } } }
            SettingsScreen(
                state = state, onAutoRefreshChanged = autoRefresh, onIntervalChanged = refreshInterval,
                onAnimationsChanged = animations, onSoundsChanged = sounds,
                onLanguageChanged = language, onClearTemporaryData = clearTemporary,
                onReset = reset, onGraphicsChanged = graphics,
                onOpenGuiPersonalization = guiPersonalization, onAutumnLeavesChanged = autumnLeaves,
            )
            }
        }
        // popBackStack returns to whatever entry lies below, which is settings when the page was
        // opened from there.
        composable("gui-personalization") { val back = remember<() -> Unit>(navController) { { navController.popBackStack() } }
            LauncherPage(onBack = back) {
                GuiPersonalizationScreen()
            }
        }
        // Both routes register the same page body. "files" differs only in passing filesOnly as
        // true.
        listOf("downloads", "files").forEach { downloadRoute ->
        composable(downloadRoute) { val back = remember(navController) { { navigateTo(navController, "home") } }
            LauncherPage(onBack = back) {
            val retry = remember(viewModel) { viewModel::retryDownload }
            // Repair and update go through requestDownload, so they pass the permission check and
            // move to downloads. Retry, pause, resume, cancel and install call the view model
            // directly and stay on the page.
            val client = remember(requestDownload) { { requestDownload("client") } }
            val verify = remember(viewModel) { viewModel::checkFiles }
            val pause = remember(viewModel) { viewModel::pauseDownload }
            val resume = remember(viewModel) { viewModel::resumeDownload }
            val cancel = remember(viewModel) { viewModel::cancelDownload }
            val update = remember(requestDownload) { { requestDownload("update") } }
            val install = remember(viewModel) { viewModel::installDownloadedLauncher }
            DownloadsScreen(
                state = state, onCheck = verify, onRepair = client,
                onPause = pause, onResume = resume, onCancel = cancel, onRetry = retry,
                onUpdate = update, onInstall = install, filesOnly = downloadRoute == "files",
            )
            }
        }
        }
        composable("diagnostics") {
            val back = remember(navController) { { navigateTo(navController, "home") } }
            LauncherPage(onBack = back) {
            // Refreshing the server status changes the state, and the report below is built again
            // from it.
            val refresh = rememberRefreshNowAction(viewModel)
            DiagnosticsScreen(
                state, refresh, viewModel.diagnosticReport(),
            )
            }
        }
        composable("about") {
            val back = remember(navController) { { navigateTo(navController, "home") } }
            LauncherPage(onBack = back) {
            AboutScreen(state)
            }
        }
    }
    }
    }
    // The decoration is composed after the navigation Box, so it is laid out after the pages.
    SeasonalDecoration(state.settings.animationsEnabled, state.settings.autumnLeavesEnabled)
    // The prompt shows while an update is known and the user has not dismissed it. available is
    // false when the APK URL is blank, and that value is passed on for the prompt to use.
    if (state.updateAvailable && !state.updatePromptDismissed) {
        val version = state.manifest.launcherVersion
        val required = state.updateRequired
        val available = state.manifest.launcherApkUrl.isNotBlank()
        val update = remember(requestDownload) { { requestDownload("update") } }
        val dismiss = remember(viewModel) { viewModel::dismissUpdatePrompt }
        LauncherUpdatePrompt(version, required, available, update, dismiss)
    }
    // Outcomes other than SOURCE_DISABLED offer to run the install again. Both the outside-tap
    // dismiss and the later button clear the result through the view model.
    state.installerResult?.let { result ->
        val dismissInstaller = remember(viewModel) { viewModel::dismissInstallerResult }
        AlertDialog(onDismissRequest = dismissInstaller, confirmButton = {
            if (result == InstallerResult.SOURCE_DISABLED) {
                TextButton(onClick = remember(viewModel) { { viewModel.openInstallSettings() } }) { Text("开启权限") }
            } else {
                TextButton(onClick = remember(viewModel) { { viewModel.installDownloadedLauncher() } }) { Text("完成安装") }
            }
        }, dismissButton = {
            TextButton(onClick = remember(viewModel) { { viewModel.dismissInstallerResult() } }) { Text("稍后") }
        }, title = { Text("安装更新") }, text = { Text(result.message) })
    }
    // The dialog stays up until dismissMessage clears state.message, whether by a tap outside or
    // by the confirm button.
    state.message?.let { message ->
        val dismissMessage = remember(viewModel) { viewModel::dismissMessage }
        AlertDialog(onDismissRequest = dismissMessage, confirmButton = {
            TextButton(onClick = remember(viewModel) { { viewModel.dismissMessage() } }) { Text("知道了") }
        }, title = { Text("需要你确认") }, text = { Text(message) })
    }
}

/**
 * Any kind other than "update" repairs the game files. Either way, the downloads page is opened to
 * show progress.
 */
private fun startDownload(viewModel: HomeViewModel, navController: NavHostController, kind: String) {
    if (kind == "update") viewModel.startLauncherUpdate() else viewModel.repairFiles()
    navigateTo(navController, "downloads")
}

/**
 * Gives a page's content its back action through LocalLauncherBack and fills the screen with it.
 */
@Composable
private fun LauncherPage(onBack: () -> Unit, content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalLauncherBack provides onBack) {
        FullPage(content)
    }
}

@Composable
private fun FullPage(content: @Composable () -> Unit) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) { content() }
}

/**
 * Pops back to "home" without removing it, and saves the state of the pages it removed. Going from
 * settings to downloads turns the stack home, settings into home, downloads, and a later return to
 * settings restores its saved state. Navigating to "home" itself leaves a single home entry
 * because of launchSingleTop.
 */
internal fun navigateTo(navController: NavHostController, route: String) {
    navController.navigate(route) {
        popUpTo("home") { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}
