/*
 * Draws named drawable resources in Compose and builds panels, text buttons and icon buttons on
 * top of them. Visual03Image looks up a resource id, sets the drawable's enabled, pressed and
 * selected states, and draws it on a Canvas. Visual03Panel puts a background behind its content: a
 * Gui106 primitive or shape when LocalGui106 is on and the name is supported, otherwise a
 * stretched image. The two buttons each keep their own MutableInteractionSource and pass its
 * pressed state down, so the background drawable, not a ripple, shows the press.
 */
package com.lorneto.launcher.game

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun Visual03Image(
  name: String,
  description: String? = null,
  modifier: Modifier = Modifier,
  fit: Boolean = true,
  pressed: Boolean = false,
  selected: Boolean = false,
  enabled: Boolean = true,
) {
  val context = LocalContext.current
  // getValue throws NoSuchElementException when the name is not a key of the map.
  val drawableId = Visual03Resources.drawables.getValue(name)
  // The drawable is reloaded only when the context or id changes. mutate() keeps the state and
  // bounds set below from affecting other drawables that share its constant state.
  val drawable = remember(context, drawableId) { context.getDrawable(drawableId)!!.mutate() }
  // A negated attribute id marks that state as false in an Android state set. The array is rebuilt
  // on every composition and only applied during drawing.
  val state = intArrayOf(
    if (enabled) android.R.attr.state_enabled else -android.R.attr.state_enabled,
    if (pressed) android.R.attr.state_pressed else -android.R.attr.state_pressed,
    if (selected) android.R.attr.state_selected else -android.R.attr.state_selected,
  )
  Canvas(
    modifier
      .then(if (description == null) Modifier else Modifier.semantics { contentDescription = description })
  ) {
    // With a zero-sized canvas there is nothing to draw.
    if (size.width <= 0f || size.height <= 0f) return@Canvas
    val canvas = drawContext.canvas
    drawable.state = state
    // Example: a 100x50 canvas and a 40x40 drawable give scale min(2.5, 1.25) = 1.25, so 50x50 at
    // left 25, top 0. When fit is false or an intrinsic size is not positive, scale is 0 and the
    // drawable fills the canvas.
    val scale = if (fit && drawable.intrinsicWidth > 0 && drawable.intrinsicHeight > 0) {
      minOf(size.width / drawable.intrinsicWidth, size.height / drawable.intrinsicHeight)
    } else {
      0f
    }
    val width = if (scale > 0f) drawable.intrinsicWidth * scale else size.width
    val height = if (scale > 0f) drawable.intrinsicHeight * scale else size.height
    // toInt() truncates toward zero, so an odd leftover loses its fraction.
    val left = ((size.width - width) / 2f).toInt()
    val top = ((size.height - height) / 2f).toInt()
    drawable.setBounds(
      left,
      top,
      width.toInt() + left,
      height.toInt() + top,
    )
    drawable.draw(canvas.nativeCanvas)
  }
  DisposableEffect(drawable) {
    // Clears the drawable's callback when the drawable leaves composition or is replaced.
    onDispose { drawable.callback = null }
  }
}

@Composable
fun Visual03Panel(
  name: String,
  modifier: Modifier = Modifier,
  selected: Boolean = false,
  pressed: Boolean = false,
  content: @Composable BoxScope.() -> Unit,
) {
  Box(modifier) {
    // Primitives are checked first, so a name in both sets draws as a primitive, which receives
    // neither pressed nor selected.
    when {
      LocalGui106.current && name in Gui106Primitives.values ->
        Gui106PrimitiveBackground(name, Modifier.matchParentSize())
      LocalGui106.current && name in Gui106Shapes.supported ->
        Gui106Shape(name, Modifier.matchParentSize(), pressed)
      else -> Visual03Image(
        name,
        modifier = Modifier.matchParentSize(),
        fit = false,
        pressed = pressed,
        selected = selected,
      )
    }
    // Content is composed after the background, so it draws on top.
    content()
  }
}

@Composable
fun Visual03Button(
  label: String,
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  background: String = "bg_button_apply",
  selected: Boolean = false,
  role: Role = Role.Button,
  icon: String? = null,
) {
  val interaction = remember { MutableInteractionSource() }
  val pressed by interaction.collectIsPressedAsState()
  // In Gui106 mode a press shrinks the button to 80% over 100 ms and release animates back to full
  // size.
  val gui106Scale by animateFloatAsState(
    targetValue = if (LocalGui106.current && pressed) 0.80f else 1f,
    animationSpec = tween(100),
    label = "gui106-button",
  )
  // Every button is at least 48dp tall, and disabled buttons draw at 45% opacity. The selected
  // semantics are only added for tabs.
  val root = modifier
    .heightIn(min = 48.dp)
    .then(if (LocalGui106.current) Modifier.graphicsLayer106(gui106Scale) else Modifier)
    .alpha(if (enabled) 1f else 0.45f)
    .then(if (role == Role.Tab) Modifier.semantics { this.selected = selected } else Modifier)
  Visual03Panel(
    name = background,
    modifier = root.clickable(
      interactionSource = interaction,
      indication = null,
      enabled = enabled,
      role = role,
      onClick = onClick,
    ),
    selected = selected,
    pressed = pressed,
  ) {
    Row(
      Modifier
        .align(Alignment.Center)
        .padding(horizontal = 12.dp, vertical = 8.dp),
      horizontalArrangement = Arrangement.Center,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      if (icon != null) {
        // The icon uses the default states, so it always draws as enabled, not pressed and not
        // selected.
        Visual03Image(icon, modifier = Modifier.size(22.dp))
        Spacer(Modifier.width(8.dp))
      }
      Text(
        text = label,
        color = Color.White,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
        maxLines = 3,
      )
    }
  }
}

@Composable
fun Visual03IconButton(
  name: String,
  label: String,
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
) {
  val interaction = remember { MutableInteractionSource() }
  val pressed by interaction.collectIsPressedAsState()
  // The touch target is a fixed 48dp with a 24dp image centered in it. The label serves as both
  // the content description and the click label.
  Box(
    modifier
      .size(48.dp)
      .alpha(if (enabled) 1f else 0.45f)
      .semantics { contentDescription = label }
      .clickable(
        interactionSource = interaction,
        indication = null,
        enabled = enabled,
        onClickLabel = label,
        role = Role.Button,
        onClick = onClick,
      ),
    contentAlignment = Alignment.Center,
  ) {
    Visual03Image(
      name = name,
      modifier = Modifier.size(24.dp),
      pressed = pressed,
      enabled = enabled,
    )
  }
}

/**
 * Scales uniformly around the layer's default transform origin, its center.
 */
private fun Modifier.graphicsLayer106(scale: Float): Modifier =
  then(Modifier.graphicsLayer(scaleX = scale, scaleY = scale))
