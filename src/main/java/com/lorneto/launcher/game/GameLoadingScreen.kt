/*
 * Shows a full-screen, tap-blocking loading screen with a cropped background image, a darkened
 * lower band, a heading row with a live percentage, and a thin progress bar. The launch state's
 * percent drives one animated float, and the heading, the bar drawing and the accessibility
 * semantics all read that float. When the percent reaches exactly 100, the screen waits for the
 * animation to catch up before it calls the finish callback once. Text size, spacing and bar
 * height are all derived from the constrained box size.
 */
package com.lorneto.launcher.game

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextGeometricTransform
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorneto.launcher.R
import com.lorneto.launcher.core.game.ClientLaunchProgress

import kotlin.math.roundToInt

import kotlinx.coroutines.flow.first

@Composable
internal fun GameLoadingScreen(
    state: ClientLaunchProgress.State,
    onFinished: () -> Unit,
) {
    // Clamps the percent to 0..100 and eases toward it linearly over 350 ms, so a jump from 40 to
    // 100 glides across the bar instead of snapping.
    val progress = animateFloatAsState(
        targetValue = state.percent.coerceIn(0, 100).toFloat(),
        animationSpec = tween(durationMillis = 350, easing = LinearEasing),
        label = "Client startup progress",
    )
    // Lets the effect below call the latest callback without restarting when the caller passes a
    // new lambda.
    val currentOnFinished by rememberUpdatedState(onFinished)
    // Keyed on percent, so each change cancels any pending wait and starts a new one.
    LaunchedEffect(state.percent) {
        if (state.percent == 100) {
            // Suspends until the animated value is effectively 100, so the bar is seen full before
            // finishing; the 99.99 threshold tolerates float rounding at the end of the tween.
            snapshotFlow { progress.value >= 99.99f }
                .first { it }
            currentOnFinished()
        }
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF15181A))
            .testTag("game-loading")
            .pointerInput(Unit) { detectTapGestures { /* Consume taps. */ } },
    ) {
        Image(
            painter = painterResource(R.drawable.yankyzz_game_loading_background),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        // Draws a vertical gradient from transparent to almost opaque black over the bottom 36% of
        // the screen, behind the text and bar.
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .fillMaxHeight(0.36f)
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color.Transparent,
                            Color(0xA0000000),
                            Color(0xF0000000),
                        ),
                    ),
                ),
        )

        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding(),
        ) {
            // Dividing by the clamped font scale cancels user text enlargement, because sp is
            // multiplied by that scale again when drawn. For a 400 by 800 dp box, min(54, 60) is
            // 54; at a scale of 1.5 that gives 36, within 24..80, so 36 sp is drawn at 54 dp.
            val fontScale = LocalDensity.current.fontScale.coerceAtLeast(1f)
            val headingSize = (
                minOf(maxHeight.value * 0.135f, maxWidth.value * 0.075f) / fontScale
                ).coerceIn(24f, 80f)
                .sp
            // Remembered so the family is not rebuilt on each recomposition.
            val brandFont = remember {
                FontFamily(Font(R.font.client_muller_bold, FontWeight.Bold))
            }
            // The 0.72 horizontal scale narrows the glyphs so the large heading and percent fit on
            // one line.
            val bodyStyle = TextStyle(
                fontSize = headingSize,
                fontWeight = FontWeight.Bold,
                fontFamily = brandFont,
                textGeometricTransform = TextGeometricTransform(scaleX = 0.72f),
            )
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .padding(
                        start = maxWidth * 0.045f,
                        end = maxWidth * 0.045f,
                        bottom = maxHeight * 0.09f,
                    ),
            ) {
                // The weighted label takes the leftover width, and the percent keeps its natural
                // width on the right.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Bottom,
                ) {
                    Text(
                        text = "ACME STUDIO",
                        modifier = Modifier.weight(1f),
                        color = Color.White,
                        softWrap = false,
                        maxLines = 1,
                        style = bodyStyle,
                    )
                    LoadingPercent(
                        progress = progress,
                        style = bodyStyle,
                        modifier = Modifier,
                    )
                }
                // Gap of 2% of box height clamped to 8..20 dp; a 600 dp box gives 12 dp.
                Spacer(
                    modifier = Modifier.height(
                        (this@BoxWithConstraints.maxHeight * 0.02f).coerceIn(8.dp, 20.dp),
                    ),
                )
                // Bar height of 1.8% clamped to 6..12 dp; a 600 dp box gives 10.8 dp.
                val progressHeight = (this@BoxWithConstraints.maxHeight * 0.018f).coerceIn(6.dp, 12.dp)
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(progressHeight)
                        .testTag("game-loading-progress")
                        .semantics {
                            // Exposes the phase text and the progress normalised to 0..1 for
                            // accessibility services.
                            contentDescription = state.phase
                            progressBarRangeInfo = ProgressBarRangeInfo(
                                current = progress.value / 100f,
                                range = 0f..1f,
                            )
                        }
                        .drawWithCache {
                            // The animated value is read inside the draw lambda, so each animation
                            // frame only redraws and does not recompose.
                            onDrawBehind {
                                drawRect(Color(0xFF53585E))
                                // At progress 42.5 and a width of 300 px, the fill is 0.425 × 300
                                // = 127.5 px.
                                val fillWidth = (progress.value / 100f).coerceIn(0f, 1f) * size.width
                                // At zero progress, only the track is drawn.
                                if (fillWidth > 0f) {
                                    drawRect(
                                        color = Color(0xFFFF1736),
                                        size = Size(fillWidth, size.height),
                                    )
                                }
                            }
                        },
                )
            }
        }
    }
}

/**
 * Renders the rounded percent label, taking the animated state itself rather than its value so
 * that it can limit its own recomposition.
 */
@Composable
private fun LoadingPercent(
    progress: State<Float>,
    style: TextStyle,
    modifier: Modifier,
) {
    // derivedStateOf makes the text change only when the rounded integer changes: 42.4 shows 42
    // and 42.6 shows 43. It is remembered per state object.
    val percent by remember(progress) { derivedStateOf { progress.value.roundToInt().coerceIn(0, 100) } }
    Text(
        text = "$percent%",
        modifier = modifier,
        color = Color.White,
        softWrap = false,
        maxLines = 1,
        style = style,
    )
}
