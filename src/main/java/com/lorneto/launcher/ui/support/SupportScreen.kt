package com.lorneto.launcher.ui.support

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import com.lorneto.launcher.core.theme.YankyzzRed
import com.lorneto.launcher.data.model.SupportLinks
import com.lorneto.launcher.ui.components.LauncherCard
import com.lorneto.launcher.ui.components.LauncherScreen

@Composable
fun SupportScreen(links: SupportLinks) {
    val context = LocalContext.current
    LauncherScreen(
        title = "Поддержка",
        subtitle = "Свяжитесь с командой YANKYZZ ROLEPLAY удобным способом."
    ) {
        LauncherCard {
            SupportButton("Telegram", links.telegram, context, primary = true)
            SupportButton("Сайт", links.website, context)
            SupportButton("Форум", links.forum, context)
            SupportButton("Техническая поддержка", links.technicalSupport, context)
        }
    }
}

@Composable
private fun SupportButton(label: String, url: String, context: Context, primary: Boolean = false) {
    val enabled = url.isNotBlank()
    val colors = ButtonDefaults.buttonColors(
        containerColor = if (primary) YankyzzRed else Color(0xFF343941),
        contentColor = Color.White
    )
    // Keyed on context and url, so the same lambda is reused across recompositions until either
    // changes.
    val onClick = remember(context, url) { { openExternalLink(context, url) } }
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        colors = colors
    ) {
        Text(label, fontWeight = FontWeight.SemiBold)
    }
}

private fun openExternalLink(context: Context, url: String) {
    if (url.isBlank()) return

    val primaryIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    runCatching {
        // Resolving and starting run inside runCatching, so an exception falls through to the
        // fallback; return leaves openExternalLink only after a successful start.
        if (primaryIntent.resolveActivity(context.packageManager) != null) {
            context.startActivity(primaryIntent)
            return
        }
    }

    val browserUrl = url
        .replace("tg://resolve?domain=", "https://t.me/")
        .replace("tg://", "https://t.me/")
    if (browserUrl != url) {
        runCatching {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(browserUrl)))
        }
    }
}
