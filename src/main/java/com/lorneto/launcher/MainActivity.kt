/*
 * Hosts the launcher's single Compose screen. It builds a container and a home view model, then
 * runs a four-phase splash: the logo fades out once config loading ends, then a black cover fades
 * off the menu. A push route taken from the launch or new intent is held in Compose state and
 * survives recreation through the saved bundle. It is passed to the app until the app clears it
 * through consumePush. Lifecycle callbacks reapply immersive mode, refresh push state off the main
 * thread, capture the previous game exit on resume, and ask the view model to check its cache
 * after a return from stop.
 */
package com.lorneto.launcher

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import com.lorneto.launcher.core.game.GameSessionLog
import com.lorneto.launcher.core.theme.YankyzzTheme
import com.lorneto.launcher.core.theme.Graphite
import com.lorneto.launcher.core.ui.restoreImmersiveMode
import com.lorneto.launcher.navigation.LauncherApp
import com.lorneto.launcher.push.LauncherPush
import com.lorneto.launcher.ui.home.HomeViewModel
import com.lorneto.launcher.ui.splash.LauncherSplash
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * Built lazily so applicationContext is read only after the activity is attached; the view
     * model factory below is its first user.
     */
    private val container by lazy { LauncherContainer(applicationContext) }
    private val viewModel: HomeViewModel by viewModels { HomeViewModel.Factory(container) }
    /**
     * Held in Compose state so a route arriving through onNewIntent recomposes LauncherApp while
     * the screen is shown.
     */
    private var pushRoute by mutableStateOf<String?>(null)
    private var wasStopped = false

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent return this newest intent rather than the launch
        // one.
        setIntent(intent)
        pushRoute = LauncherPush.route(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saving the route keeps a push that has not yet been consumed from being lost when the
        // activity is recreated.
        outState.putString(PENDING_PUSH_ROUTE_EXTRA, pushRoute)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On a fresh start the route comes from the launch intent. On recreation the saved value
        // is used instead, which may be null if the route was already consumed, so an old push is
        // not replayed.
        pushRoute = if (savedInstanceState == null) LauncherPush.route(intent) else {
            savedInstanceState.getString(PENDING_PUSH_ROUTE_EXTRA)
        }

        LauncherPush.channels(this)
        lifecycleScope.launch(Dispatchers.IO) {
            LauncherPush.refresh(applicationContext)
        }
        restoreImmersiveMode()

        setContent {
            YankyzzTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = Graphite) {
                    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
                    // Splash phases: 0 logo shown, 1 logo fading out, 2 menu under a fading cover, 3 menu only.
                    var splashPhase by remember {
                        // After recreation with config already loaded, starting at phase 3 skips
                        // the splash entirely; otherwise the splash starts at phase 0.
                        mutableIntStateOf(if (savedInstanceState != null && !viewModel.uiState.value.isLoadingConfig) 3 else 0)
                    }
                    var revealMenu by remember { mutableStateOf(false) }

                    LaunchedEffect(uiState.isLoadingConfig) {
                        // Only advances from phase 0, so the logo fade starts once and a later
                        // change in loading state does not restart it.
                        if (!uiState.isLoadingConfig && splashPhase == 0) splashPhase = 1
                    }

                    val logoAlpha by animateFloatAsState(
                        targetValue = if (splashPhase == 0) 1f else 0f,
                        animationSpec = tween(durationMillis = 180),
                        label = "Yankyzz splash logo",
                    )

                    LaunchedEffect(splashPhase, logoAlpha) {
                        // A 0.01 threshold rather than exact zero ends the phase as soon as the
                        // animated alpha is effectively invisible.
                        if (splashPhase == 1 && logoAlpha <= 0.01f) splashPhase = 2
                    }

                    LaunchedEffect(splashPhase) {
                        if (splashPhase == 2 && !revealMenu) {
                            // Waiting one frame lets the menu compose under the fully opaque cover
                            // before the cover's fade begins.
                            withFrameNanos { }
                            revealMenu = true
                        }
                    }

                    val coverAlpha by animateFloatAsState(
                        targetValue = if (revealMenu) 0f else 1f,
                        animationSpec = tween(durationMillis = 240),
                        label = "Yankyzz menu reveal",
                    )

                    LaunchedEffect(splashPhase, coverAlpha) {
                        // Once the cover is nearly transparent, phase 3 removes the overlay box
                        // altogether.
                        if (splashPhase == 2 && coverAlpha <= 0.01f) splashPhase = 3
                    }

                    if (splashPhase < 2) {
                        LauncherSplash(logoAlpha = logoAlpha)
                    } else {
                        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                            LauncherApp(
                                viewModel = viewModel,
                                pushRoute = pushRoute,
                                consumePush = { pushRoute = null },
                            )
                            // Drawn after LauncherApp inside the Box so the cover sits above the
                            // menu.
                            if (splashPhase == 2) {
                                Box(
                                    Modifier
                                        .fillMaxSize()
                                        .background(Color.Black.copy(alpha = coverAlpha))
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onStop() {
        // Set before super so onStart can tell a return from stop apart from the first start.
        wasStopped = true
        super.onStop()
    }

    override fun onStart() {
        super.onStart()
        if (wasStopped) {
            wasStopped = false
            // Runs only on a restart after onStop, never on the initial start that follows
            // onCreate.
            viewModel.checkCacheOnReturn()
        }
    }

    override fun onResume() {
        super.onResume()
        restoreImmersiveMode()
        lifecycleScope.launch(Dispatchers.IO) {
            LauncherPush.refresh(applicationContext)
        }
        lifecycleScope.launch(Dispatchers.IO) {
            // A separate coroutine, so a slow push refresh does not hold up capturing the previous
            // exit.
            GameSessionLog.capturePreviousExit(applicationContext)
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) restoreImmersiveMode()
    }

}

/**
 * Bundle key for the pending push route saved in onSaveInstanceState and read back in onCreate.
 */
private const val PENDING_PUSH_ROUTE_EXTRA = "pendingPushRoute"
