/*
 * Draws the launcher's vertical navigation sidebar with four fixed entries and provides two
 * helpers that derive sidebar width and top spacing from screen size. LauncherSidebar measures its
 * own height with BoxWithConstraints, decides whether to keep the top spacer, and computes one
 * entry height that every SidebarEntry shares. The route string decides which entry is
 * highlighted.
 */
package com.lorneto.launcher.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudDownload
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorneto.launcher.core.theme.YankyzzRed

/**
 * Takes 9.8% of the screen width, clamped between a font-scaled minimum and 156dp. For example, a
 * 1000dp screen gives 98dp, while a 500dp screen gives 49dp, raised to 64dp, or to 96dp at font
 * scale 1.5. Capping the factor at 2 keeps the minimum at 128dp or less, below the 156dp maximum,
 * so coerceIn never gets a minimum above its maximum and never throws.
 */
fun launcherSidebarWidth(screenWidth: Dp, fontScale: Float = 1f): Dp {
    val fontFactor = fontScale.coerceIn(1f, 2f)
    return (screenWidth * 0.098f).coerceIn(64.dp * fontFactor, 156.dp)
}

/**
 * Takes 8% of the screen height, clamped to 72..92dp. For example, 1000dp gives 80dp, and 800dp
 * gives 64dp, raised to 72dp.
 */
fun launcherSidebarTopSpace(screenHeight: Dp): Dp {
    return (screenHeight * 0.08f).coerceIn(72.dp, 92.dp)
}

@Composable
fun LauncherSidebar(
    currentRoute: String,
    modifier: Modifier = Modifier,
    topSpace: Dp = 72.dp,
    itemHeight: Dp = 78.dp,
    onHome: () -> Unit,
    onNews: () -> Unit,
    onDownloads: () -> Unit,
    onModpacks: () -> Unit = {}
) {
    BoxWithConstraints(
        modifier = modifier
            .background(Color(0xA0060809))
            .border(0.5.dp, Color(0x30444C52)),
    ) {
        // On screens shorter than 450dp the top space is dropped entirely, which leaves all the
        // height for the entries.
        val safeTopSpace = if (maxHeight < 450.dp) 0.dp else topSpace
        val availableHeight = maxHeight - safeTopSpace
        val gap = 8.dp
        // Matches the Column's 8dp top padding plus its 8dp bottom padding.
        val verticalPadding = 16.dp
        
        // Split the remaining height evenly between the four entries
        val calculatedItemHeight = (availableHeight - gap * 3 - verticalPadding) / 4f
        // Example: a 600dp height with a 72dp top space leaves 528dp, so (528 - 24 - 16) / 4 =
        // 122dp, capped to 78dp. A 300dp height gives (300 - 40) / 4 = 65dp. itemHeight must be at
        // least 48dp, or coerceIn throws.
        val safeItemHeight = calculatedItemHeight.coerceIn(48.dp, itemHeight)

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 8.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(gap),
            horizontalAlignment = Alignment.Start,
        ) {
            if (safeTopSpace > 0.dp) {
                Spacer(Modifier.height(safeTopSpace))
            }
            // Home is highlighted for any route other than the three named ones, including an
            // empty or unknown route.
            val active = currentRoute !in listOf("news", "downloads", "modpacks")
            SidebarEntry("Главная", active, Icons.Outlined.Home, safeItemHeight, onHome)
            SidebarEntry("Новости", currentRoute == "news", Icons.Outlined.Dns, safeItemHeight, onNews)
            SidebarEntry("Загрузки", currentRoute == "downloads", Icons.Outlined.CloudDownload, safeItemHeight, onDownloads)
            SidebarEntry("Сборки", currentRoute == "modpacks", Icons.Outlined.Inventory2, safeItemHeight, onModpacks)
        }
    }
}

@Composable
private fun SidebarEntry(
    label: String,
    active: Boolean,
    icon: ImageVector,
    height: Dp,
    onClick: () -> Unit
) {
    val shape = RoundedCornerShape(12.dp)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(height)
            .background(
                brush = Brush.horizontalGradient(
                    colors = listOf(
                        Color(if (active) 0x553F101B else 0x53131619),
                        Color(0x70131619)
                    )
                ),
                shape = shape
            )
            .border(1.dp, Color(0x32414D53), shape)
            .clickable(onClickLabel = label, onClick = onClick),
        contentAlignment = Alignment.TopStart,
    ) {
        // The active entry gets a 3dp accent bar along its left edge.
        if (active) {
            Box(Modifier.align(Alignment.CenterStart).width(3.dp).fillMaxHeight().background(YankyzzRed))
        }
        Column(
            modifier = Modifier.fillMaxSize().padding(4.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Entries shorter than 64dp use a 20dp icon so the icon, spacer and label still fit.
            // The label doubles as the icon's content description.
            Icon(
                icon,
                label,
                Modifier.size(if (height < 64.dp) 20.dp else 28.dp),
                tint = if (active) YankyzzRed else Color.White,
            )
            Spacer(Modifier.height(4.dp))
            // The label is kept to one line and ellipsized when the sidebar is narrow.
            Text(label, color = Color.White, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
