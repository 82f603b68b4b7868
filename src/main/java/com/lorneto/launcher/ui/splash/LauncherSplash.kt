/*
 * Draws a full-screen black splash with a centred wordmark and a thin accent bar beneath it,
 * fading both together by the alpha the caller passes in.
 */
package com.lorneto.launcher.ui.splash

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * logoAlpha only affects the logo column, so the black background stays opaque whatever the value;
 * 0 hides the logo and 1 shows it fully.
 */
@Composable
fun LauncherSplash(logoAlpha: Float) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.Center,
    ) {
        // Setting alpha on the graphics layer fades the text and the bar as one layer, so their
        // opacity always matches.
        Column(
            modifier = Modifier.graphicsLayer { alpha = logoAlpha },
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "YANKYZZ",
                color = Color.White,
                fontSize = 38.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 2.sp,
            )

            // A 64 by 4 dp bar, placed 12 dp below the text by the column's spacing.
            Box(
                modifier = Modifier
                    .width(64.dp)
                    .height(4.dp)
                    .background(Color(0xFFFF102E)),
            )
        }
    }
}
