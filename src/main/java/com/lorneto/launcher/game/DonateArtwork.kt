/*
 * Displays artwork for donate-shop items in Compose. Raster resources are decoded through the
 * shared GuiBitmapMemory cache and other drawables are inflated directly. DonateDrawable loads the
 * drawable off the main thread and draws it scaled into a Canvas. DonateProductArt chooses between
 * a bundled resource, a locally cached image, a remote https image and an in-game model render,
 * with a placeholder icon and spinner when none is present. The measured box size drives the
 * decode size, and state keyed on the item's fields resets whenever the item changes.
 */
package com.lorneto.launcher.game

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.TypedValue

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

import coil3.compose.AsyncImage

import com.lorneto.launcher.core.game.DonateCarColor
import com.lorneto.launcher.core.game.DonateItem
import com.lorneto.launcher.core.game.DonateShopPresentation
import com.lorneto.launcher.core.game.GamePreview

import kotlinx.coroutines.withContext

/**
 * Reads the resource's file path through TypedValue. Only .png, .webp and .jpg paths go through
 * the bitmap cache, decoded without density scaling. Other drawables are mutated so that setBounds
 * does not touch shared state. Any exception yields null.
 */
fun loadDonateDrawable(context: Context, resource: Int): Drawable? {
    return runCatching {
        val typed = TypedValue().also { context.resources.getValue(resource, it, true) }
        val path = typed.string?.toString().orEmpty()
        if (path.endsWith(".png", true) || path.endsWith(".webp", true) || path.endsWith(".jpg", true)) {
            GuiBitmapMemory.initialize(context)
            // The cache key includes the configuration hash, so different configurations never
            // share one cached bitmap.
            GuiBitmapMemory.getOrLoad("resource:$resource:${context.resources.configuration.hashCode()}") {
                BitmapFactory.decodeResource(context.resources, resource, BitmapFactory.Options().apply { inScaled = false })
            }?.let { BitmapDrawable(context.resources, it).apply { setTargetDensity(android.util.DisplayMetrics.DENSITY_DEFAULT); setFilterBitmap(true) } }
        } else context.getDrawable(resource)?.mutate()
    }.getOrNull()
}

@Composable
internal fun DonateDrawable(resource: Int?, modifier: Modifier = Modifier, fit: Boolean = false, crop: Boolean = false) {
    // A null resource emits nothing, not even an empty Canvas.
    if (resource == null) return
    val context = LocalContext.current
    // Stays null until decoding on decodeDispatcher finishes, so the first frames draw nothing;
    // the load restarts when resource or context changes.
    val drawable by produceState<Drawable?>(null, resource, context) {
        value = withContext(GuiBitmapMemory.decodeDispatcher) { loadDonateDrawable(context, resource) }
    }
    Canvas(modifier.then(if (crop) Modifier.clipToBounds() else Modifier)) {
        val source = drawable ?: return@Canvas
        // A scale of 0 stretches the drawable to the canvas. That happens in plain mode or when
        // the drawable has no intrinsic size. Crop uses the larger ratio to cover the canvas and
        // fit uses the smaller to stay inside it. For a 100x100 drawable on a 200x100 canvas, fit
        // gives scale 1 at left 50, while crop gives 200x200 at top -50, trimmed by clipToBounds.
        val scale = when {
            !fit && !crop || source.intrinsicWidth <= 0 || source.intrinsicHeight <= 0 -> 0f
            crop -> maxOf(size.width / source.intrinsicWidth, size.height / source.intrinsicHeight)
            else -> minOf(size.width / source.intrinsicWidth, size.height / source.intrinsicHeight)
        }
        val width = if (scale > 0f) source.intrinsicWidth * scale else size.width
        val height = if (scale > 0f) source.intrinsicHeight * scale else size.height
        // Centres the scaled drawable; fractional offsets are truncated by toInt.
        val left = ((size.width - width) / 2f).toInt(); val top = ((size.height - height) / 2f).toInt()
        source.setBounds(left, top, left + width.toInt(), top + height.toInt())
        drawIntoCanvas { source.draw(it.nativeCanvas) }
    }
}

@Composable
internal fun DonateProductArt(
    item: DonateItem,
    modifier: Modifier = Modifier,
    color: DonateCarColor? = null,
    contentScale: ContentScale = ContentScale.Fit,
) {
    val context = LocalContext.current
    // Stays zero until onSizeChanged runs, and the loading effect skips any work while a dimension
    // is 0.
    var size by remember { mutableStateOf(IntSize.Zero) }
    val target = DonateShopPresentation.preview(item, color)
    val preview = GuiArtworkSizing.preview(target, size.width, size.height)
    val width = GuiArtworkSizing.target(size.width)
    val height = GuiArtworkSizing.target(size.height)
    val resource = DonateArtworkResources.find(item.image)

    // These four states reset to their defaults whenever the item or preview target changes.
    var bitmap by remember(item.id, item.image, item.imageUrl, target) { mutableStateOf<Bitmap?>(null) }
    var localReady by remember(item.id, item.image, item.imageUrl, target) { mutableStateOf(false) }
    var localCacheHit by remember(item.id, item.image, item.imageUrl, target) { mutableStateOf(false) }
    var cameraLoading by remember(item.id, item.image, item.imageUrl, target) { mutableStateOf(true) }
    // Keyed only on the URL, so a URL that failed once stays skipped for that item until the URL
    // changes.
    var networkFailed by remember(item.imageUrl) { mutableStateOf(false) }
    // Only https URLs that have not failed are loaded remotely.
    val remote = item.imageUrl.takeIf { !networkFailed && it.startsWith("https://", true) }

    // Width, height and contentScale are keys, so a resize decodes the cached image again at the
    // new size.
    LaunchedEffect(item.id, item.image, item.imageUrl, target, width, height, contentScale) {
        if (width == 0 || height == 0) return@LaunchedEffect
        if (resource == null && item.image.isNotBlank()) {
            DonateImageCache.load(context, item.image, width, height, contentScale == ContentScale.Crop)?.let {
                bitmap = it
                localCacheHit = true
            }
        }
        // Set even on a cache miss, so needsCamera can decide only after the local lookup has run.
        localReady = true
        cameraLoading = false
    }

    // Render the model in-game only when no bundled, cached or remote image is available
    val needsCamera = localReady && resource == null && !localCacheHit && remote == null
    // Requests a model render from the current GameActivity. The lease is closed when any key
    // changes or the composable leaves composition.
    DisposableEffect(item.id, item.image, item.imageUrl, preview, remote, needsCamera) {
        if (needsCamera) cameraLoading = true
        val lease = preview?.takeIf { needsCamera }?.let { activePreview ->
            GameActivity.current()?.requestModelPreview(activePreview) {
                bitmap = it
                cameraLoading = false
            }
        }
        // With no lease and the local check already done, nothing more will arrive, so the spinner
        // stops.
        if (lease == null && localReady) cameraLoading = false
        onDispose { lease?.close() }
    }

    Box(
        modifier = modifier
            .onSizeChanged { size = it }
            .testTag("donate-art-${item.id}"),
        contentAlignment = Alignment.Center,
    ) {
        // The drawable shows only until a bitmap exists, and the remote image is drawn last, on
        // top.
        if (resource != null && bitmap == null) DonateDrawable(resource, Modifier.fillMaxSize(), fit = true, crop = contentScale == ContentScale.Crop)
        bitmap?.let { Image(it.asImageBitmap(), item.title, Modifier.fillMaxSize(), contentScale = contentScale) }
        if (remote != null) AsyncImage(remote, item.title, Modifier.fillMaxSize(), contentScale = contentScale, onError = { networkFailed = true })
        // The placeholder and spinner show only when no image source is present at all.
        if (bitmap == null && resource == null && remote == null) {
            DonateArtworkResources.find("ask_icon")?.let { Image(painterResource(it), "Изображение товара недоступно", Modifier.size(30.dp), contentScale = ContentScale.Fit) }
            if (cameraLoading) CircularProgressIndicator(Modifier.size(20.dp), color = Color(0xFFFFC700), strokeWidth = 2.dp)
        }
    }
}
