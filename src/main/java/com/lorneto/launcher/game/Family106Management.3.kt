package com.lorneto.launcher.game

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorneto.launcher.R
import com.lorneto.launcher.core.game.ClientBranding
import com.lorneto.launcher.core.game.NativeDialogContent

/**
 * One row of the rating table; header draws a black title row in small type, highlight turns place
 * and points gold, and own turns the name gold.
 */
@Composable
private fun Family106RatingRow(
    place: String,
    name: String,
    points: String,
    header: Boolean = false,
    highlight: Boolean = false,
    own: Boolean = false
) {
    // Above 1.15 font scale the column widens, because softWrap is off and the whole place plus
    // brackets must fit on one line.
    val placeWidth = if (LocalDensity.current.fontScale > 1.15f) 52.dp else 42.dp
    // Only places that parse as 1, 2 or 3 get brackets; header rows and non-numeric places get
    // none.
    val bracket = if (header) null else when (place.toIntOrNull()) {
        1 -> R.drawable.client_ic_top_1_left_bracket to R.drawable.client_ic_top_1_right_bracket
        2 -> R.drawable.client_ic_top_2_left_bracket to R.drawable.client_ic_top_2_right_bracket
        3 -> R.drawable.client_ic_top_3_left_bracket to R.drawable.client_ic_top_3_right_bracket
        else -> null
    }
    Row(
        Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .heightIn(min = 36.dp)
            .background(if (header) Color.Black else Color.Transparent)
            .padding(horizontal = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier.width(placeWidth).heightIn(min = 30.dp),
            contentAlignment = Alignment.Center
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                bracket?.let {
                    Image(
                        painter = painterResource(it.first),
                        contentDescription = null,
                        modifier = Modifier.width(6.dp).height(24.dp)
                    )
                }
                Text(
                    place,
                    modifier = if (header) {
                        Modifier.fillMaxWidth()
                    } else {
                        Modifier
                    },
                    color = if (highlight) donateGold else Color.LightGray,
                    fontSize = if (header) 9.sp else 13.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    softWrap = false,
                    maxLines = 1
                )
                bracket?.let {
                    Image(
                        painter = painterResource(it.second),
                        contentDescription = null,
                        modifier = Modifier.width(6.dp).height(24.dp)
                    )
                }
            }
        }
        Box(Modifier.width(1.dp).fillMaxHeight().background(family106Rule))
        Text(
            ClientBranding.text(NativeDialogContent.stripColors(name)),
            Modifier.weight(1f),
            color = if (own) donateGold else Color.White,
            fontSize = if (header) 9.sp else 12.sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2
        )
        Box(Modifier.width(1.dp).fillMaxHeight().background(family106Rule))
        Text(
            points,
            color = if (highlight) donateGold else Color.LightGray,
            fontSize = if (header) 9.sp else 12.sp,
            maxLines = 1
        )
    }
}
