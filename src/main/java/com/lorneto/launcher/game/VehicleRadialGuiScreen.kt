/*
 * Draws a vehicle control menu as a ring of eight icon slots around a close button, and opens a
 * side panel with four more actions when one of the three group slots (4, 7 or 20) is tapped. The
 * only local state is the open group. It changes the layout by widening the composition, shifting
 * the ring and adding the panel. Taps on action slots go to onAction with the slot id. Icons,
 * enabled flags and the error text come from the VehicleMenuState passed in, and the labels and
 * images are chosen by radialLabel and radialImage.
 */
package com.lorneto.launcher.game

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeContentPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorneto.launcher.R
import com.lorneto.launcher.core.game.ClientDonorGuiProtocol
import com.lorneto.launcher.core.game.VehicleMenuState
import kotlin.math.cos
import kotlin.math.sin

@Composable
fun VehicleRadialGuiScreen(state: VehicleMenuState, onAction: (Int) -> Unit, onClose: () -> Unit) {
    // Currently opened submenu group (4, 7 or 20); 0 means no submenu is shown
    var group by rememberSaveable { mutableIntStateOf(0) }
    // The first back press only closes an open submenu, and a second back press calls onClose.
    // rememberSaveable keeps the open group across configuration changes, so back behaves the same
    // after a rotation.
    BackHandler { if (group != 0) group = 0 else onClose() }

    BoxWithConstraints(Modifier.fillMaxSize().safeContentPadding().padding(12.dp).testTag("vehicle-radial"), contentAlignment = Alignment.Center) {
        val open = group != 0
        // Reserves 32dp at the bottom for the error Text so that the ring does not overlap it.
        val available = if (state.message == null) maxHeight else maxHeight - 32.dp
        // With a submenu open, the whole composition is 1.465 ring widths wide and 1.172 ring
        // heights tall, so the ring is sized to fit that box. For example, with maxWidth 400dp,
        // maxHeight 600dp, no message and a group open, the result is min(340, 511.9, 273.0) =
        // 273dp. The 1dp floor stops the size from reaching zero or going negative.
        val ringSize = minOf(340.dp, available / if (open) 1.172f else 1f, maxWidth / if (open) 1.465f else 1f).coerceAtLeast(1.dp)
        val slotSize = (ringSize * .22f).coerceAtLeast(48.dp)
        // Only group 4 moves the ring right, to leave room for its panel on the left. Only group 7
        // moves the ring down, to leave room for its panel at the top right.
        val shiftX = if (group == 4) ringSize * .465f else 0.dp
        val shiftY = if (group == 7) ringSize * .172f else 0.dp

        Box(Modifier.width(ringSize * if (open) 1.465f else 1f).height(ringSize * if (open) 1.172f else 1f).testTag("radial-composition"), contentAlignment = Alignment.TopStart) {
            Box(Modifier.offset(shiftX, shiftY).size(ringSize).testTag("radial-ring")) {
                Image(painterResource(R.drawable.donor_img_radial_bg_parking_key), null, Modifier.size(ringSize / 2).align(Alignment.TopStart), contentScale = ContentScale.FillBounds)
                Image(painterResource(if (group == 7) R.drawable.donor_img_radial_bg_door_light_and_submenu else R.drawable.donor_img_radial_bg_door_light), null, Modifier.size(ringSize / 2).align(Alignment.TopEnd), contentScale = ContentScale.FillBounds)
                Image(painterResource(if (group == 4) R.drawable.donor_img_radial_bg_turbo_engine_and_submenu else R.drawable.donor_img_radial_bg_turbo_engine), null, Modifier.size(ringSize / 2).align(Alignment.BottomStart), contentScale = ContentScale.FillBounds)
                Image(painterResource(if (group == 20) R.drawable.donor_img_radial_bg_control_suspension_and_submenu else R.drawable.donor_img_radial_bg_control_suspension), null, Modifier.size(ringSize / 2).align(Alignment.BottomEnd), contentScale = ContentScale.FillBounds)

                // Slots sit at 45° steps starting at -157.5°, in screen coordinates where y points
                // down. This order puts id 1 at the upper left, then runs clockwise through 2, 3,
                // 7, 20, 5 and 6, and ends with 4 at the lower left. Each group then falls inside
                // the quadrant whose background image is swapped above.
                listOf(1, 2, 3, 7, 20, 5, 6, 4).forEachIndexed { index, id ->
                    val angle = Math.toRadians(-157.5 + index * 45)
                    // The slot centre is 0.37 ring radii from the middle. With ring 273dp and slot
                    // 60dp, index 0 lands at x = 136.5 − 93.3 − 30 ≈ 13dp and y = 136.5 − 38.7 −
                    // 30 ≈ 68dp.
                    val x = ringSize / 2 + (ringSize * .37f) * cos(angle).toFloat() - slotSize / 2
                    val y = ringSize / 2 + (ringSize * .37f) * sin(angle).toFloat() - slotSize / 2
                    // A group icon is drawn as checked when any of its child ids is enabled. For
                    // group 7 this checks 12, 14 and 15, but not 13.
                    val active = when (id) {
                        4 -> state.enabled.any { it in 8..11 }
                        7 -> state.enabled.any { it in setOf(12, 14, 15) }
                        20 -> state.enabled.any { it in 16..19 }
                        else -> id in state.enabled
                    }
                    // Id 2 can never be tapped. Group slots stay tappable while a request is
                    // pending, so the user can still browse submenus. Plain actions are blocked
                    // until pending is null.
                    val enabled = id != 2 && (id in setOf(4, 7, 20) || state.pending == null)
                    val tag = if (id in setOf(4, 7, 20)) "radial-group-$id" else "donor-action-$id"
                    Box(
                        Modifier.offset(x, y).size(slotSize).testTag(tag).alpha(if (id == 2) .25f else 1f).clip(RoundedCornerShape(8.dp)).clickable(enabled = enabled, role = Role.Button) {
                            // Tapping the open group again closes it, and tapping a different
                            // group switches straight to that group.
                            if (id in setOf(4, 7, 20)) group = if (group == id) 0 else id else onAction(id)
                        },
                        contentAlignment = Alignment.Center,
                    ) {
                        Image(painterResource(radialImage(id, active)), radialLabel(id), Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                    }
                }
                // The close button is at the ring centre and has the same 48dp floor as the slots.
                Box(
                    Modifier.align(Alignment.Center).size((ringSize * .29f).coerceAtLeast(48.dp)).testTag("donor-close").clip(RoundedCornerShape(100.dp)).clickable(role = Role.Button, onClick = onClose),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Image(painterResource(R.drawable.donor_img_radial_close), "Закрыть управление транспортом", Modifier.fillMaxSize())
                }
            }

            // The panel width (0.604) plus its offset (0.859 or 0) and the panel height (0.672)
            // plus its offset (0.5 or 0) match the composition size set above. This keeps the
            // panel beside the shifted ring.
            if (open) {
                val width = ringSize * .6041667f
                val height = ringSize * .671875f
                val panel = when (group) {
                    4 -> R.drawable.donor_img_radial_bg_turbo_submenu
                    7 -> R.drawable.donor_img_radial_bg_light_submenu
                    else -> R.drawable.donor_img_radial_bg_suspension_submenu
                }
                val items = when (group) {
                    // Each Triple holds an action id and its centre on a 116 × 129 grid, and that
                    // grid is scaled to the panel size below.
                    4 -> listOf(Triple(8, 26f, 29f), Triple(9, 70f, 23f), Triple(10, 83.5f, 71f), Triple(11, 52f, 93f))
                    7 -> listOf(Triple(12, 35f, 66f), Triple(13, 71f, 43f), Triple(14, 50f, 106f), Triple(15, 92f, 98f))
                    else -> listOf(Triple(16, 29.5f, 73.5f), Triple(17, 46f, 23f), Triple(18, 89f, 31f), Triple(19, 62f, 98f))
                }
                val shiftX = if (group == 4) 0.dp else ringSize * .859375f
                val shiftY = if (group == 7) 0.dp else ringSize / 2
                Box(Modifier.offset(shiftX, shiftY).size(width, height).testTag("radial-submenu"), contentAlignment = Alignment.TopStart) {
                    Image(painterResource(panel), null, Modifier.fillMaxSize(), contentScale = ContentScale.FillBounds)
                    items.forEach { (id, px, py) ->
                        val size = (ringSize * .2f).coerceAtLeast(48.dp)
                        // The centre is mapped from the grid and then clamped so the icon stays
                        // inside the panel. For example, with ring 273dp, panel width 164.9dp and
                        // icon 54.6dp, id 8 at px 26 gives x ≈ 37 − 27.3 ≈ 9.7dp. If the icon is
                        // wider than the panel, the upper bound becomes 0.
                        val x = (width * (px / 116f) - size / 2).coerceIn(0.dp, (width - size).coerceAtLeast(0.dp))
                        val y = (height * (py / 129f) - size / 2).coerceIn(0.dp, (height - size).coerceAtLeast(0.dp))
                        // Unlike group slots, every submenu action waits for pending to clear, and
                        // id 13 is always disabled and dimmed.
                        val enabled = state.pending == null && id != 13
                        Box(Modifier.offset(x, y).size(size).testTag("donor-action-$id").alpha(if (id == 13) .25f else 1f).clip(RoundedCornerShape(6.dp)).clickable(enabled = enabled, role = Role.Button) { onAction(id) }, contentAlignment = Alignment.Center) {
                            Image(painterResource(radialImage(id, id in state.enabled)), radialLabel(id), Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                        }
                    }
                }
            }
        }
        // The error message from state is drawn at the bottom in the 32dp reserved above and is
        // cut to two lines.
        state.message?.let { Text(it, Modifier.align(Alignment.BottomCenter).testTag("donor-error"), color = Color(0xFFFFADAD), fontSize = 12.sp, maxLines = 2) }
    }
}

/**
 * Ids without a fixed label are looked up by id in ClientDonorGuiProtocol.vehicle. The call to
 * first throws NoSuchElementException if no entry matches, so every id used in the submenus must
 * exist there.
 */
private fun radialLabel(id: Int): String = when (id) {
    1 -> "Парковка"
    2 -> "Ключ · недоступен в R13"
    3 -> "Двери"
    7 -> "Освещение"
    13 -> "Дальний свет · недоступен в R13"
    20 -> "Подвеска"
    5 -> "Launch control"
    6 -> "Двигатель"
    4 -> "Турбо"
    else -> ClientDonorGuiProtocol.vehicle.first { it.id == id }.title
}

/**
 * Maps each id to its checked or unchecked drawable. The else branch serves id 20 and any id not
 * listed.
 */
private fun radialImage(id: Int, active: Boolean): Int = when (id) {
    1 -> if (active) R.drawable.donor_img_radial_parking_checked else R.drawable.donor_img_radial_parking_not_checked
    2 -> if (active) R.drawable.donor_img_radial_key_checked else R.drawable.donor_img_radial_key_not_checked
    3 -> if (active) R.drawable.donor_img_radial_door_checked else R.drawable.donor_img_radial_door_not_checked
    4 -> if (active) R.drawable.donor_img_radial_turbo_checked else R.drawable.donor_img_radial_turbo_not_checked
    5 -> if (active) R.drawable.donor_img_radial_control_checked else R.drawable.donor_img_radial_control_not_checked
    6 -> if (active) R.drawable.donor_img_radial_engine_checked else R.drawable.donor_img_radial_engine_not_checked
    7 -> if (active) R.drawable.donor_img_radial_light_checked else R.drawable.donor_img_radial_light_not_checked
    8 -> if (active) R.drawable.donor_img_radial_drift_checked else R.drawable.donor_img_radial_drift_not_checked
    9 -> if (active) R.drawable.donor_img_radial_comfort_plus_checked else R.drawable.donor_img_radial_comfort_plus_not_checked
    10 -> if (active) R.drawable.donor_img_radial_sport_checked else R.drawable.donor_img_radial_sport_not_checked
    11 -> if (active) R.drawable.donor_img_radial_sport_plus_checked else R.drawable.donor_img_radial_sport_plus_not_checked
    12 -> if (active) R.drawable.donor_img_radial_neon_checked else R.drawable.donor_img_radial_neon_not_checked
    13 -> if (active) R.drawable.donor_img_radial_high_light_checked else R.drawable.donor_img_radial_high_light_not_checked
    14 -> if (active) R.drawable.donor_img_radial_headlights_checked else R.drawable.donor_img_radial_headlights_not_checked
    15 -> if (active) R.drawable.donor_img_radial_stroboscope_checked else R.drawable.donor_img_radial_stroboscope_not_checked
    16 -> if (active) R.drawable.donor_img_radial_pnevmo1_checked else R.drawable.donor_img_radial_pnevmo1_not_checked
    17 -> if (active) R.drawable.donor_img_radial_pnevmo2_checked else R.drawable.donor_img_radial_pnevmo2_not_checked
    18 -> if (active) R.drawable.donor_img_radial_pnevmo3_checked else R.drawable.donor_img_radial_pnevmo3_not_checked
    19 -> if (active) R.drawable.donor_img_radial_hydraulics_checked else R.drawable.donor_img_radial_hydraulics_not_checked
    else -> if (active) R.drawable.donor_img_radial_suspension_checked else R.drawable.donor_img_radial_suspension_not_checked
}
