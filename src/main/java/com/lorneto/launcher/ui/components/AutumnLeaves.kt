/*
 * Draws a full-screen, non-interactive layer of seasonal effects above the launcher.
 * SeasonalDecoration reads the current season from ServerSeasonClock and keeps it current, then
 * hands it to AutumnLeaves. AutumnLeaves advances a shared time value on each frame, but only
 * while the owner is resumed, power saving is off and system animators are enabled. The Canvas
 * reads that time on every draw to place particles or summer light. The power-saver state is kept
 * in sync with a broadcast receiver that is registered and unregistered with the composition.
 */
package com.lorneto.launcher.ui.components

import android.animation.ValueAnimator
import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.PowerManager
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.lorneto.launcher.core.seasons.LauncherSeason
import com.lorneto.launcher.core.seasons.ServerSeasonClock
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Renders nothing when animations are off; otherwise it resolves a season and delegates all
 * drawing to AutumnLeaves.
 */
@Composable
fun SeasonalDecoration(animations: Boolean, leaves: Boolean) {
    if (!animations) return
    val context = LocalContext.current
    // Keyed on context, so a new clock is built only when the context changes.
    val clock = remember(context) { ServerSeasonClock(context) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Refresh the season whenever the clock's preferences change, and once a minute while the
    // launcher is resumed.
    val season =
        produceState(clock.current(), clock, lifecycle) {
                // A preference write updates the season at once, so it does not have to wait up to
                // a minute for the next poll.
                val listener =
                    SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
                        value = clock.current()
                    }
                clock.preferences.registerOnSharedPreferenceChangeListener(listener)
                // repeatOnLifecycle suspends until the lifecycle is destroyed or produceState's
                // coroutine is cancelled, so the finally block is what removes the listener in
                // both cases.
                try {
                    lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                        while (isActive) {
                            value = clock.current()
                            delay(60_000)
                        }
                    }
                } finally {
                    clock.preferences.unregisterOnSharedPreferenceChangeListener(listener)
                }
            }
            .value ?: return
    // A null season from the clock has already returned, so nothing is drawn. The leaves flag only
    // matters in autumn, and every other season is always enabled.
    AutumnLeaves(enabled = season != LauncherSeason.AUTUMN || leaves, season = season)
}

// Procedural seasonal particles drawn on a single Canvas. Animator and power-saver settings
// suppress the animation.
@Composable
fun AutumnLeaves(
    enabled: Boolean,
    modifier: Modifier = Modifier,
    season: LauncherSeason = LauncherSeason.AUTUMN,
) {
    // Returns before any receiver is registered or animation is launched, so a disabled call costs
    // nothing.
    if (!enabled) return
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current
    val powerManager = remember(context) { context.getSystemService(PowerManager::class.java) }
    // Seeded once from the current power mode. Later changes reach it only through the receiver
    // below.
    val powerSaver = remember {
        mutableStateOf(powerManager?.isPowerSaveMode == true)
    }
    // Low-RAM devices get half the particles and a longer pause between frames.
    val lowRam = remember(context) {
        context.getSystemService(ActivityManager::class.java)?.isLowRamDevice == true
    }
    // Unregistering in onDispose pairs each registration with its removal, including when the
    // context changes and the effect restarts.
    DisposableEffect(context, powerManager) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                powerSaver.value = powerManager?.isPowerSaveMode == true
            }
        }
        ContextCompat.registerReceiver(
            context,
            receiver,
            IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        onDispose { context.unregisterReceiver(receiver) }
    }
    // Seconds of animation time, wrapped into the range [0, 3600). It is shared between the frame
    // loop and the Canvas draw.
    val time = remember { mutableFloatStateOf(0f) }
    // Keying the animation on both the power-saver state and the lifecycle owner lets Compose's
    // coroutine cancellation stop frame callbacks when either changes. While system animators are
    // disabled, the loop only polls the setting.
    LaunchedEffect(lifecycle, powerSaver.value) {
        if (powerSaver.value) return@LaunchedEffect
        lifecycle.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            var previousNanos = 0L
            while (isActive) {
                if (!ValueAnimator.areAnimatorsEnabled()) {
                    // Clearing the previous timestamp makes the first frame after animators are
                    // re-enabled add no time, instead of the whole paused interval.
                    previousNanos = 0L
                    delay(500)
                    continue
                }
                withFrameNanos { frameNanos ->
                    if (previousNanos != 0L) {
                        // A bounded, wrapped clock prevents a stalled process from producing a
                        // large jump.
                        val deltaSeconds =
                            ((frameNanos - previousNanos) / 1_000_000_000f).coerceAtMost(0.1f)
                        // For example, a 2 s stall is cut to 0.1 s, and 3599.95 + 0.1 wraps to
                        // 0.05.
                        time.floatValue = (time.floatValue + deltaSeconds) % 3_600f
                    }
                    previousNanos = frameNanos
                }
                // The pause after each frame means time is advanced at most once per 24 ms, or
                // once per 32 ms on low-RAM devices.
                delay(if (lowRam) 32L else 24L)
            }
        }
    }
    // With power saving on, no Canvas is composed at all, not just a frozen one.
    if (powerSaver.value) return
    // A closed polygon that is symmetric about the y axis, in unit space. It spans x from -0.98 to
    // 0.98 and y from -1 to 0.64, and is scaled per particle at draw time.
    val leafPath = remember {
        Path().apply {
            moveTo(0f, -1f)
            lineTo(.18f, -.57f)
            lineTo(.35f, -.74f)
            lineTo(.35f, -.31f)
            lineTo(.72f, -.53f)
            lineTo(.65f, -.17f)
            lineTo(.98f, -.12f)
            lineTo(.48f, .28f)
            lineTo(.64f, .51f)
            lineTo(.12f, .45f)
            lineTo(0f, .64f)
            lineTo(-.12f, .45f)
            lineTo(-.64f, .51f)
            lineTo(-.48f, .28f)
            lineTo(-.98f, -.12f)
            lineTo(-.65f, -.17f)
            lineTo(-.72f, -.53f)
            lineTo(-.35f, -.31f)
            lineTo(-.35f, -.74f)
            lineTo(-.18f, -.57f)
            close()
        }
    }
    // Two cubic curves run from (0, -1) to (0, 1) and back, giving a closed, slightly asymmetric
    // petal in unit space.
    val petalPath = remember {
        Path().apply {
            moveTo(0f, -1f)
            cubicTo(1.15f, -.6f, 1.15f, .8f, 0f, 1f)
            cubicTo(-.8f, .35f, -.8f, -.6f, 0f, -1f)
        }
    }
    // The gradient is centred on the origin, so the draw call translates the canvas to position
    // it.
    val sunlightBrush = remember {
        Brush.radialGradient(
            colors = listOf(Color(0x14FFDC75), Color.Transparent),
            center = Offset.Zero,
            radius = 500f,
        )
    }
    val iceBrush = remember {
        Brush.verticalGradient(
            colors = listOf(Color(0x172C719C), Color.Transparent)
        )
    }
    // Six spokes, each with a V-shaped branch near its tip.
    val snowflakePath = remember {
        Path().apply {
            for (index in 0 until 6) {
                // Spokes are 60 degrees apart. Each branch starts 0.55 along the spoke, offset
                // 0.23 to either side along the perpendicular (-y, x), and both sides meet at
                // 0.71.
                val angle = index * PI / 3
                val x = cos(angle).toFloat()
                val y = sin(angle).toFloat()
                moveTo(0f, 0f)
                lineTo(x, y)
                moveTo(x * 0.55f - y * 0.23f, y * 0.55f + x * 0.23f)
                lineTo(x * 0.71f, y * 0.71f)
                lineTo(x * 0.55f + y * 0.23f, y * 0.55f - x * 0.23f)
            }
        }
    }
    // The width is in unit space. The per-particle scale below enlarges the stroke along with the
    // path.
    val crystalStroke = remember { Stroke(width = 0.13f) }
    val leafColors = remember {
        arrayOf(Color(0xB8EFC349), Color(0xB8DFA533), Color(0xB8F6D571))
    }
    // Clearing semantics hides the decoration from accessibility services.
    Canvas(modifier.fillMaxSize().clearAndSetSemantics {}) {
        val t = time.floatValue
        if (season == LauncherSeason.WINTER) drawRect(iceBrush)
        if (season == LauncherSeason.SUMMER) {
            withTransform({
                // The sun sits at 70% of the width and 10% above the top edge. It sways by ±4% of
                // the width as t advances.
                translate(size.width * .70f + kotlin.math.sin(t * .08f) * size.width * .04f, -size.height * .10f)
            }) {
                drawCircle(sunlightBrush, radius = 500f, center = Offset.Zero)
            }
            // Ray radii are 18, 25 and 32 dp. They sit at 35%, 57% and 79% of the width and bob by
            // ±3.5% of the height.
            repeat(3) { ray ->
                drawCircle(Color(0x1CFFE5A4), (7 * ray + 18f) * density, Offset(size.width * (.35f + ray * .22f), size.height * (.12f + kotlin.math.sin(t * .12f + ray) * .035f)))
            }
            // Summer draws no particles.
            return@Canvas
        }
        repeat(if (lowRam) 6 else 12) { i ->
            val base = when (season) {
                // For example, particle 5 in winter has a base of 2.5 + 1 = 3.5 dp. Leaves use 7,
                // 9, 11 or 13 dp.
                LauncherSeason.WINTER -> 2.5f + (i % 4)
                LauncherSeason.SPRING -> 4f + (i % 3)
                else -> 7f + ((i % 4) * 2f)
            }
            val particleSize = base * density
            withTransform({
                // MapleMotion's x and y are multiplied by the canvas size to give pixel positions.
                translate(MapleMotion.x(i, t) * size.width, MapleMotion.y(i, t) * size.height)
                rotate(MapleMotion.angle(i, t), Offset.Zero)
                // The horizontal scale swings between 0.4 and 1.0 of particleSize while the
                // vertical scale stays fixed. Each particle is drawn in unit space, then scaled,
                // rotated and translated.
                scale((.7f + sin((i + t).toDouble()).toFloat() * .3f) * particleSize, particleSize, Offset.Zero)
            }) {
                when (season) {
                    LauncherSeason.WINTER -> drawPath(snowflakePath, Color(0xBCE2F6FF), style = crystalStroke)
                    LauncherSeason.SPRING -> drawPath(
                        petalPath,
                        if (i % 2 == 0) Color(0xA3F5BBCB) else Color(0xA3FFE1EB),
                    )
                    else -> {
                        // Every season other than winter and spring reaches this branch. Colours
                        // cycle through the three entries by particle index.
                        drawPath(leafPath, leafColors[i % leafColors.size])
                        // Stem and veins in the leaf's unit space.
                        drawLine(Color(0xB883682B), Offset(0f, -.62f), Offset(0f, .94f), .07f)
                        // Two veins fan out from (0, 0.3) on the stem to x = ±0.48.
                        drawLine(Color(0x8083682B), Offset(0f, .3f), Offset(.48f, -.15f), .035f)
                        drawLine(Color(0x8083682B), Offset(0f, .3f), Offset(-.48f, -.15f), .035f)
                    }
                }
            }
        }
    }
}
