/*
 * Shared Compose building blocks for the launcher's pages: a full-screen page frame, a card
 * container, a one-field input dialog, a self-paginating text view, a server status row and pager
 * controls. LauncherScreen stacks a background image, a darkening gradient and a padded column
 * whose header row holds an optional back button, the title, caller actions and an optional menu.
 * The back button and the menu depend on two composition locals that default to null, so they
 * appear only under a provider that sets them. PagedText keeps its own page state, keyed to its
 * text, while PageControls is stateless and leaves page counting to its caller.
 */
package com.lorneto.launcher.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.lorneto.launcher.R
import com.lorneto.launcher.core.theme.Graphite
import com.lorneto.launcher.core.theme.GraphiteCard
import com.lorneto.launcher.core.theme.Muted
import com.lorneto.launcher.core.theme.OnlineGreen
import com.lorneto.launcher.core.theme.Snow
import com.lorneto.launcher.core.theme.YankyzzRed
import com.lorneto.launcher.data.model.ServerConnection
import com.lorneto.launcher.data.model.ServerStatus

/**
 * Back handler for the LauncherScreen header; the default null hides the back button. Being
 * static, a change to the provided value recomposes everything under the provider rather than only
 * the readers.
 */
val LocalLauncherBack = staticCompositionLocalOf<(() -> Unit)?> { null }

/**
 * Opens a launcher route from a page's menu. Null means no navigation, and then no menu is shown.
 */
val LocalLauncherNavigate = staticCompositionLocalOf<((String) -> Unit)?> { null }

/**
 * Full-size page frame whose Box draws its children in order, so the image, then the gradient,
 * then the page column paint over one another.
 */
@Composable
fun LauncherScreen(title: String, subtitle: String = "", marbleBackground: Boolean = false, showMenu: Boolean = false, actions: @Composable RowScope.() -> Unit = {}, content: @Composable ColumnScope.() -> Unit) {
    Box(Modifier.fillMaxSize().background(Graphite), contentAlignment = Alignment.TopStart) {
        val backgroundRes = if (marbleBackground) R.drawable.yankyzz_marble_gold else R.drawable.yankyzz_launcher_background
        Image(painter = painterResource(backgroundRes), contentDescription = null, modifier = Modifier.fillMaxSize(), alignment = Alignment.Center, contentScale = ContentScale.Crop)
        Box(Modifier.fillMaxSize().background(Brush.horizontalGradient(listOf(Color(0xE9080B0E), Color(0xB30A0D10), Color(0x92080B0E)))))
        // Constraints are read inside safeDrawingPadding, so the compact check uses the height
        // left after system bars and cutouts.
        BoxWithConstraints(Modifier.fillMaxSize().safeDrawingPadding()) {
            // Below 440dp of height the frame switches to tighter padding and spacing, a smaller
            // title and no subtitle.
            val compact = maxHeight < 440.dp
            Column(
                Modifier.fillMaxSize().padding(horizontal = if (compact) 12.dp else 20.dp, vertical = if (compact) 6.dp else 18.dp),
                verticalArrangement = Arrangement.spacedBy(if (compact) 6.dp else 12.dp),
            ) {
                Row(Modifier.fillMaxWidth().heightIn(min = 48.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    val localBack = LocalLauncherBack.current
                    // The back button exists only when a back handler has been provided.
                    if (localBack != null) IconButton(onClick = localBack, Modifier.size(48.dp)) { BackIcon() }
                    // Weight 1 gives the title all spare width, pushing actions and the menu to
                    // the end; long titles end in an ellipsis on one line.
                    Text(title, Modifier.weight(1f), color = Snow, fontSize = if (compact) 22.sp else 28.sp, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1)
                    actions()
                    // showMenu alone is not enough: LauncherMenu draws nothing when no navigate
                    // callback is provided.
                    if (showMenu) LauncherMenu()
                }
                if (!compact && subtitle.isNotBlank()) Text(subtitle, color = Muted, fontSize = 14.sp, maxLines = 1)
                // Weight 1 hands the content column all height left under the header and subtitle.
                Column(Modifier.fillMaxWidth().weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) { content() }
            }
        }
    }
}

/**
 * The pages that no other button leads to: support, about and diagnostics.
 */
@Composable
private fun LauncherMenu() {
    // Returning before any UI is emitted means no menu button appears without a navigate callback.
    val navigate = LocalLauncherNavigate.current ?: return
    var expanded by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { expanded = true }, Modifier.size(48.dp)) { Icon(Icons.Outlined.MoreVert, contentDescription = "Меню", tint = Snow) }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Each pair is a route and its label; the menu collapses before the route is opened.
            listOf("support" to "Поддержка", "about" to "О лаунчере", "diagnostics" to "Диагностика").forEach { (route, label) ->
                DropdownMenuItem(text = { Text(label) }, onClick = { expanded = false; navigate(route) })
            }
        }
    }
}

/**
 * Full-width column with a rounded translucent gradient, a 1dp border and 10dp inner padding; gap
 * spaces the children. The caller's modifier comes first in the chain.
 */
@Composable
fun LauncherCard(modifier: Modifier = Modifier, gap: Dp = 6.dp, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier.fillMaxWidth().background(Brush.linearGradient(listOf(Color(0xEB101619), Color(0xEA090D10))), RoundedCornerShape(12.dp)).border(BorderStroke(1.dp, Color(0x70414D53)), RoundedCornerShape(12.dp)).padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(gap),
    ) { content() }
}

/**
 * The dialog never closes itself: onSave gets the current text from the Done key or the check
 * button, and onDismiss fires from the close button or an outside tap, so the caller must stop
 * showing it.
 */
@Composable
fun InputDialog(label: String, value: String, secret: Boolean = false, limit: Int = 128, onDismiss: () -> Unit, onSave: (String) -> Unit) {
    // Remembered without a key, so the field takes value only on first composition and ignores
    // later changes while open.
    var text by remember { mutableStateOf(value) }
    // Turning off the platform width lets the surface use 72% of the screen width, capped at
    // 560dp.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxWidth(0.72f).widthIn(max = 560.dp), shape = RoundedCornerShape(12.dp), color = GraphiteCard) {
            Column(Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(label, color = Snow, fontSize = 14.sp, maxLines = 1)
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    OutlinedTextField(
                        value = text,
                        onValueChange = { text = it.take(limit) },
                        modifier = Modifier.weight(1f),
                        singleLine = true,
                        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
                        keyboardOptions = KeyboardOptions(keyboardType = if (secret) KeyboardType.Password else KeyboardType.Text, imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = { onSave(text) }),
                    )
                    Button(onClick = { onSave(text) }, contentPadding = PaddingValues(horizontal = 12.dp), modifier = Modifier.heightIn(min = 48.dp)) { OkIcon() }
                    IconButton(onClick = onDismiss, modifier = Modifier.heightIn(min = 48.dp)) { CloseIcon() }
                }
            }
        }
    }
}

/**
 * Pages text to fit the box it gets, measuring one page at a time. starts records the start offset
 * of each page reached with Next, so Previous reuses stored offsets instead of measuring
 * backwards.
 */
@Composable
fun PagedText(text: String, modifier: Modifier = Modifier) {
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    val style = TextStyle(color = Snow, fontSize = 14.sp, lineHeight = 20.sp)
    Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // All three states are keyed to text, so new text starts again at page 0.
        var page by remember(text) { mutableIntStateOf(0) }
        var starts by remember(text) { mutableStateOf(listOf(0)) }
        // Starting at text.length keeps Next disabled until the first page has been measured.
        var nextStart by remember(text) { mutableIntStateOf(text.length) }
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            // Sizes are at least 1 pixel so the measuring constraints never collapse to zero.
            val width = with(density) { maxWidth.roundToPx() }.coerceAtLeast(1)
            val height = with(density) { maxHeight.roundToPx() }.coerceAtLeast(1)
            // A new viewport size or font scale invalidates the known page starts.
            LaunchedEffect(width, height, density.fontScale) {
                starts = listOf(0)
                page = 0
            }
            // getOrElse and coerceIn keep the start valid if page runs past starts or the text got
            // shorter.
            val start = starts.getOrElse(page) { 0 }.coerceIn(0, text.length)
            val source = text.substring(start)
            val visible = measurer.measure(AnnotatedString(source), style, constraints = Constraints(maxWidth = width, maxHeight = height))
            val lastLine = (0 until visible.lineCount).lastOrNull { visible.getLineBottom(it) <= height } ?: 0
            // Text that fits entirely ends the page at the end of source; otherwise the page ends
            // at the chosen line, and at least one character, so Next always moves forward.
            val end = if (!visible.didOverflowHeight) source.length else visible.getLineEnd(lastLine).coerceAtLeast(1).coerceAtMost(source.length)
            // Published after composition is applied, so Next uses the end of the page actually
            // shown.
            SideEffect { nextStart = start + end }
            // Drawn with the same style and the measured width so it wraps like the measurement
            // did.
            Text(source.take(end), Modifier.fillMaxSize(), style = style)
        }
        Row(Modifier.fillMaxWidth().heightIn(min = 48.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            TextButton(onClick = { page -= 1 }, enabled = page > 0, modifier = Modifier.heightIn(min = 48.dp)) { ChevronLeftIcon() }
            Text("Страница ${page + 1}", Modifier.weight(1f), color = Muted, fontSize = 11.sp, maxLines = 1)
            // Offsets after the current page are dropped before the new one is appended, replacing
            // stale ones after going back or re-measuring: starts [0, 120, 250] on page 0 with
            // nextStart 118 becomes [0, 118] and page 1.
            TextButton(onClick = { starts = starts.take(page + 1) + nextStart; page += 1 }, enabled = nextStart < text.length, modifier = Modifier.heightIn(min = 48.dp)) { ChevronRightIcon() }
        }
    }
}

/**
 * One row of connection label, player text and optional ping, each chosen from status.connection.
 */
@Composable
fun ServerStatusLine(status: ServerStatus) = Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
    // Only the online state gets the green label; offline and checking share the muted color.
    val online = status.connection == ServerConnection.ONLINE
    Text(
        when (status.connection) { ServerConnection.ONLINE -> "ONLINE"; ServerConnection.OFFLINE -> "OFFLINE"; ServerConnection.CHECKING -> "ПРОВЕРКА" },
        color = if (online) OnlineGreen else Muted,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
    )
    Text(
        when (status.connection) {
            // Player counts appear only when online; the other states show a fixed message
            // instead.
            ServerConnection.ONLINE -> "${status.players} / ${status.maxPlayers}"
            ServerConnection.OFFLINE -> "Онлайн недоступен"
            ServerConnection.CHECKING -> "Получаем онлайн…"
        },
        color = Snow,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
    )
    // Ping is left out entirely when pingMs is null.
    status.pingMs?.let { Text("• $it ms", color = Muted, fontSize = 12.sp) }
}

@Composable
fun SectionLabel(text: String) = Text(text, color = Muted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
val accentRed: Color get() = YankyzzRed
/**
 * Stateless pager: page is zero-based and shown one-based, so page 2 of 5 reads "label · 3/5" with
 * both buttons enabled. Previous works above page 0, Next while page + 1 < pages.
 */
@Composable
fun PageControls(page: Int, pages: Int, onPrevious: () -> Unit, onNext: () -> Unit, label: String) = Row(Modifier.fillMaxWidth().heightIn(min = 48.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
    TextButton(onClick = onPrevious, enabled = page > 0, modifier = Modifier.heightIn(min = 48.dp)) { ChevronLeftIcon() }
    Text("$label · ${page + 1}/$pages", Modifier.weight(1f), color = Muted, fontSize = 11.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
    TextButton(onClick = onNext, enabled = page + 1 < pages, modifier = Modifier.heightIn(min = 48.dp)) { ChevronRightIcon() }
}

/**
 * Icons for the header, dialog and pagers; each sets its tint except OkIcon, which takes the
 * default content color, inside its Button the button's.
 */
@Composable
private fun BackIcon() = Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Назад", tint = Snow)

@Composable
private fun OkIcon() = Icon(Icons.Outlined.Check, contentDescription = "Готово")

@Composable
private fun CloseIcon() = Icon(Icons.Outlined.Close, contentDescription = "Закрыть", tint = Muted)

@Composable
private fun ChevronLeftIcon() = Icon(Icons.Outlined.ChevronLeft, contentDescription = "Назад", tint = Snow)

@Composable
private fun ChevronRightIcon() = Icon(Icons.Outlined.ChevronRight, contentDescription = "Далее", tint = Snow)
