/*
 * Shows a modal notice that a donation is pending, with an hourglass icon, a centred title and
 * body, and a close button. The caller decides visibility: the dialog is shown while it is
 * composed, and onClose is expected to remove it. Both the dismiss request and the button route to
 * the same onClose callback, so closing is handled in one place. Tapping outside does nothing, so
 * the notice cannot be lost by a stray touch.
 */
package com.lorneto.launcher.game

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.HourglassEmpty
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.lorneto.launcher.R

@Composable
fun DonatePendingDialog(onClose: () -> Unit) = Dialog(
    onDismissRequest = onClose,
    properties = DialogProperties(
        dismissOnClickOutside = false,
        usePlatformDefaultWidth = false
    )
) {
    // Takes 72% of the window width and at least 320dp of height, so the short text still gets a
    // full-size panel.
    Surface(
        modifier = Modifier
            .fillMaxWidth(.72f)
            .heightIn(min = 320.dp),
        shape = MaterialTheme.shapes.medium,
        tonalElevation = 6.dp,
        shadowElevation = 12.dp,
        color = MaterialTheme.colorScheme.surface
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 32.dp, vertical = 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(18.dp)
        ) {
            Icon(
                Icons.Outlined.HourglassEmpty,
                null,
                Modifier.size(58.dp),
                tint = MaterialTheme.colorScheme.primary
            )
            Text(
                stringResource(R.string.donate_pending_title),
                style = MaterialTheme.typography.headlineSmall,
                textAlign = TextAlign.Center
            )
            Text(
                stringResource(R.string.donate_pending_body),
                style = MaterialTheme.typography.bodyLarge,
                textAlign = TextAlign.Center,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // Adds 4dp on top of the 18dp column spacing to set the button slightly apart from the
            // text.
            Spacer(Modifier.height(4.dp))
            // Calls the same onClose as the dismiss request, so the button and the back press
            // behave alike.
            Button(onClick = onClose, shape = MaterialTheme.shapes.extraLarge) {
                Text(stringResource(R.string.donate_close))
            }
        }
    }
}
