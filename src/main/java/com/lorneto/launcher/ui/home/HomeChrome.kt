/*
 * Shared visual pieces for the launcher home screen: a layered background, a logo header, social
 * link buttons, a settings button, a footer, a rounded glass-style card, a server artwork
 * thumbnail and the main play button. Several pieces take a compact or large flag that changes
 * sizes and spacing. PlayButton reuses GlassCard to show maintenance text, and GlassCard reads
 * LocalHomeMotion to decide whether to animate size changes. PlayButton reads maintenance,
 * maintenanceMessage, canPlay and isLaunching from HomeUiState to choose between a message card,
 * an enabled or disabled button, and a progress spinner.
 */
package com.lorneto.launcher.ui.home

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextGeometricTransform
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorneto.launcher.R
import com.lorneto.launcher.ui.components.ServerArtwork

val HomeRed = Color(0xFFFF102E)
val HomeMuted = Color(0xFFADB6BF)

val LauncherMenuFont = FontFamily(
    Font(R.font.donor_montserrat_regular, FontWeight.Normal),
    Font(R.font.donor_montserrat_semi_bold, FontWeight.SemiBold),
    Font(R.font.donor_montserrat_bold, FontWeight.Bold),
)

/**
 * Defaults to true when no ancestor provides a value, so GlassCard animates size changes unless
 * motion is switched off. Because it is a static local, changing the provided value recomposes the
 * whole provided subtree, not just the readers.
 */
val LocalHomeMotion = staticCompositionLocalOf { true }

@Composable
fun HomeBackdrop() {
    // Emits three full-size layers in order: the cropped image, a flat dark tint, then a vertical
    // gradient. They only overlap if the caller places them in a stacking parent such as a Box,
    // where each later layer draws over the earlier one.
    Image(
        painter = painterResource(R.drawable.yankyzz_launcher_background),
        contentDescription = null,
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Crop,
    )
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x4006090B)),
    )
    // The gradient is lightly dark at the top, fully transparent from 60% of the height, and
    // darkest at the bottom edge.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    0f to Color(0x30000000),
                    0.60f to Color.Transparent,
                    1f to Color(0xAC000000),
                ),
            ),
    )
}

@Composable
fun SocialRow(
    modifier: Modifier = Modifier,
    compact: Boolean,
    telegramUrl: String,
) {
    val context = LocalContext.current
    // This local function captures the composition's context, so it can start activities and show
    // toasts from the click handlers below.
    fun openUrl(label: String, url: String) {
        // Only the Telegram link is configurable; it must be an https URL with a host.
        if (label == "Telegram" && url.isNotBlank()) {
            val uri = Uri.parse(url)
            if (uri.scheme == "https" && !uri.host.isNullOrBlank()) {
                try {
                    // Any exception from starting the activity, such as no installed app handling
                    // the view intent, is caught and reported with a short toast instead of
                    // crashing.
                    context.startActivity(Intent(Intent.ACTION_VIEW, uri))
                } catch (e: Exception) {
                    Toast.makeText(context, "Не удалось открыть ссылку", Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(context, "Некорректная ссылка", Toast.LENGTH_SHORT).show()
            }
        } else {
            // Reached for a blank URL or any label other than "Telegram". The VK button also
            // passes telegramUrl but its label is "VK", so it always ends up here.
            Toast.makeText(context, "Ссылка $label пока не настроена", Toast.LENGTH_SHORT).show()
        }
    }
    // The description string is both the icon's accessibility label and the label that openUrl
    // checks, so renaming it changes which branch a click takes.
    val button: @Composable (Int, String) -> Unit = { icon, description ->
        IconButton(
            onClick = { openUrl(description, telegramUrl) },
            modifier = Modifier.size(48.dp),
        ) {
            Icon(
                painter = painterResource(icon),
                contentDescription = description,
                modifier = Modifier.size(25.dp),
                tint = Color.White,
            )
        }
    }
    // Compact mode removes the gap, leaving only the 48dp button touch areas. Horizontal scrolling
    // keeps both buttons reachable when the row is narrower than its content.
    val arrangement = Arrangement.spacedBy(if (compact) 0.dp else 14.dp)
    Row(
        modifier = modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = arrangement,
        verticalAlignment = Alignment.Top,
    ) {
        button(R.drawable.ic_social_telegram, "Telegram")
        button(R.drawable.ic_social_vk, "VK")
    }
}

@Composable
fun LogoHeader(compact: Boolean) {
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        val fontScale = LocalDensity.current.fontScale
        // Compact size scales with the available width and the user's font scale, then is clamped.
        // Example: maxWidth 150dp at fontScale 1.25 gives 150 / 6 = 25sp. 360dp at scale 1 gives
        // 75 and is clamped to 38sp, while 80dp gives about 16.7 and is raised to 20sp.
        val titleSize = if (compact) {
            (maxWidth.value / (4.8f * fontScale)).coerceIn(20f, 38f).sp
        } else {
            58.sp
        }
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // scaleX stretches the glyphs horizontally, more in the wide layout. One line with an
            // ellipsis keeps a stretched title from wrapping.
            Text(
                text = "YANKYZZ",
                color = Color.White,
                fontSize = titleSize,
                fontWeight = FontWeight.Black,
                letterSpacing = if (compact) 1.sp else 2.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = TextStyle(
                    textGeometricTransform = TextGeometricTransform(
                        scaleX = if (compact) 1.05f else 1.32f,
                    ),
                ),
            )
            // A short red accent bar under the title, sized by the same compact flag.
            Box(
                modifier = Modifier
                    .width(if (compact) 48.dp else 58.dp)
                    .height(4.dp)
                    .background(HomeRed),
            )
        }
    }
}

@Composable
fun SettingsButton(onClick: () -> Unit) {
    IconButton(
        onClick = onClick,
        modifier = Modifier.size(48.dp),
    ) {
        Icon(
            imageVector = Icons.Rounded.Settings,
            contentDescription = null,
            tint = Color.White,
        )
    }
}

@Composable
fun FooterBar(
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    // Compact mode shows only the version text. The weighted Spacer takes the free width and
    // pushes the text to the end of the row, so SpaceBetween has no further effect.
    if (compact) {
        Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Spacer(modifier = Modifier.weight(1f))
            Text(
                text = "v11.02",
                color = HomeMuted,
                fontSize = 10.sp,
            )
        }
    } else {
        // The wide layout scrolls horizontally instead of clipping when the given width is too
        // small for the title, divider and version.
        Row(
            modifier = modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "YANKYZZ",
                color = Color.White,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 2.sp,
            )
            Text(text = "│", color = HomeMuted, fontSize = 12.sp)
            Text(
                text = "v11.02",
                color = HomeMuted,
                fontSize = 10.sp,
                letterSpacing = 1.sp,
            )
        }
    }
}

@Composable
fun GlassCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(12.dp)
    val animateContent = LocalHomeMotion.current
    // Modifier order matters. Size animation wraps everything, clip comes before background so the
    // gradient follows the rounded corners, the border uses the same shape, and padding comes last
    // so the content sits 8dp inside the border.
    Column(
        modifier = modifier
            .then(if (animateContent) Modifier.animateContentSize() else Modifier)
            .clip(shape)
            .background(
                Brush.linearGradient(
                    listOf(Color(0xEF101619), Color(0xEC090D10)),
                ),
            )
            .border(1.dp, Color(0x70414D53), shape)
            .padding(8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

@Composable
fun SceneThumbnail(
    index: Int,
    modifier: Modifier = Modifier,
) {
    // Loads the drawable as a bitmap and passes it with the index to ServerArtwork, clipped to a
    // 9dp rounded shape.
    val artwork = ImageBitmap.imageResource(R.drawable.yankyzz_server_artwork)
    ServerArtwork(
        index = index,
        atlas = artwork,
        modifier = modifier.clip(RoundedCornerShape(9.dp)),
    )
}

@Composable
fun PlayButton(
    state: HomeUiState,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    large: Boolean = false,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // During maintenance only the message card is shown. return@Column exits the column's
        // content early, so neither the button nor the spinner is composed and onClick cannot
        // fire.
        if (state.maintenance) {
            GlassCard(modifier = Modifier.fillMaxWidth()) {
                Text(
                    state.maintenanceMessage,
                    color = HomeRed,
                    fontSize = 13.sp,
                )
            }
            return@Column
        }

        val shape = RoundedCornerShape(if (large) 18.dp else 12.dp)
        // The gradient and border colours follow canPlay: red when playable, grey when not.
        val gradient = if (state.canPlay) listOf(Color(0xFFEE2814), Color(0xFFDD2111)) else listOf(Color(0xFF464C53), Color(0xFF30363D))
        // The button's own container colours are transparent in both states, so the gradient drawn
        // by the clipped background modifier shows through. Enabled depends only on canPlay, not
        // on isLaunching.
        Button(
            onClick = onClick,
            enabled = state.canPlay,
            modifier = Modifier
                .fillMaxWidth()
                .height(if (large) 92.dp else 64.dp)
                .clip(shape)
                .background(Brush.linearGradient(gradient))
                .border(1.dp, if (state.canPlay) Color(0xFFFE3745) else Color(0xFF68727C), shape),
            shape = shape,
            colors = ButtonDefaults.buttonColors(
                containerColor = Color.Transparent,
                contentColor = Color.White,
                disabledContainerColor = Color.Transparent,
                disabledContentColor = Color.White.copy(alpha = 0.72f),
            ),
            contentPadding = PaddingValues(horizontal = 16.dp),
        ) {
            // While launching, a spinner replaces the label inside the same button. The button
            // stays clickable if canPlay is still true.
            if (state.isLaunching) {
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    color = Color.White,
                    strokeWidth = 2.dp,
                )
            } else {
                Text(
                    text = "ИГРАТЬ",
                    fontSize = if (large) 30.sp else 22.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = LauncherMenuFont,
                    letterSpacing = 0.5.sp,
                    maxLines = 1,
                )
            }
        }
    }
}
