/*
 * Shows artwork for a game item by choosing among a remote https image, a bitmap rendered from a
 * model preview, a drawable fallback and a default icon. The box reports its pixel size into
 * state, and that size feeds the preview sizing. Preview renders are requested only while no
 * remote URL is in use, so a failed remote load switches the item to the preview path.
 */
package com.lorneto.launcher.game

import android.graphics.Bitmap
import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.IntSize
import coil3.compose.AsyncImage
import com.lorneto.launcher.core.game.GamePreview

@Composable
internal fun GameItemImage(
    description: String,
    modifier: Modifier = Modifier,
    imageUrl: String = "",
    preview: GamePreview? = null,
    @DrawableRes fallback: Int? = null,
) {
    // Stays zero until the first layout, so the first composition passes a 0 by 0 size to the
    // sizing call; each resize then recomputes renderPreview.
    var pixels by remember { mutableStateOf(IntSize.Zero) }
    val renderPreview = GuiArtworkSizing.preview(preview, pixels.width, pixels.height)
    // Keyed on the inputs, so a bitmap rendered for an earlier preview or image is dropped when
    // they change.
    var bitmap by remember(preview, imageUrl, fallback) { mutableStateOf<Bitmap?>(null) }
    // Reset for each new URL, so one failed URL does not block the next one.
    var imageFailed by remember(imageUrl) { mutableStateOf(false) }
    // Remote images are only used for https URLs that have not failed to load yet
    val remoteImageUrl = imageUrl.takeIf { !imageFailed && it.startsWith("https://", ignoreCase = true) }
    // When any key changes, the old subscription is closed before a new request is made.
    DisposableEffect(preview, imageUrl, fallback, renderPreview, remoteImageUrl) {
        val subscription = if (renderPreview != null && remoteImageUrl == null) {
            // No request is made when no GameActivity is current; bitmap then stays null and the
            // fallback shows.
            GameActivity.current()?.requestModelPreview(renderPreview) { value -> bitmap = value }
        } else {
            null
        }
        onDispose {
            subscription?.close()
        }
    }
    Box(
        modifier.onSizeChanged { pixels = it },
        contentAlignment = Alignment.Center,
    ) {
        if (bitmap == null) {
            if (fallback != null) {
                Image(
                    painter = painterResource(fallback),
                    contentDescription = description,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )
            } else {
                Icon(Icons.Outlined.Inventory2, description, tint = Color(0xFF596271))
            }
        }
        bitmap?.let {
            Image(
                bitmap = it.asImageBitmap(),
                contentDescription = description,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        }
        // Drawn last, so it sits over the fallback or bitmap; on error, imageFailed clears
        // remoteImageUrl, which reruns the effect and requests a preview render instead.
        remoteImageUrl?.let {
            AsyncImage(
                model = it,
                contentDescription = description,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
                onError = { imageFailed = true },
            )
        }
    }
}
