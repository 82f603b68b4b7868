/*
 * Renders a collapsible notification settings section. A toggle button reveals a permission
 * prompt, one switch per optional push kind and a diagnostic button that copies the messaging
 * token, all only when LauncherPush.supported reports delivery is possible. Permission state lives
 * in Compose state and is re-read when the permission request returns and on every resume, so a
 * grant made in system settings is picked up. The persisted "permissionAsked" flag decides whether
 * a tap shows the system dialog or opens the app's notification settings.
 */
package com.lorneto.launcher.ui.settings

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Intent
import android.os.Build
import android.os.PersistableBundle
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.ActivityCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.firebase.messaging.FirebaseMessaging
import com.lorneto.launcher.core.theme.Muted
import com.lorneto.launcher.core.theme.Snow
import com.lorneto.launcher.push.LauncherPush
import com.lorneto.launcher.push.PushKind

@Composable
fun PushSettings() {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val preferences = remember(context) { LauncherPush.preferences(context) }
    var granted by remember { mutableStateOf(LauncherPush.allowed(context)) }
    // Saveable so the section stays expanded across configuration changes; the other state here is
    // plain remember and is rebuilt or reset on recreation.
    var visible by rememberSaveable { mutableStateOf(false) }
    // Null until the diagnostic button runs, so no status line is drawn before then.
    var status by remember { mutableStateOf<String?>(null) }
    val firebase = remember(context) { LauncherPush.supported(context) }

    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) {
        // Re-reads the actual permission through allowed instead of using the boolean the contract
        // returns.
        granted = LauncherPush.allowed(context)
        if (granted) LauncherPush.refresh(context)
    }

    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                val next = LauncherPush.allowed(context)
                // Refresh runs only on a false-to-true transition. For example, after the user
                // enables notifications in settings and returns, granted is false and next is
                // true, so it refreshes once; later resumes with both true skip it.
                if (next && !granted) LauncherPush.refresh(context)
                granted = next
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    TextButton(
        onClick = { visible = !visible },
        modifier = Modifier.heightIn(min = 48.dp).testTag("push-settings"),
    ) {
        Text("Уведомления", color = Snow, fontSize = 12.sp)
    }
    // Everything above this return, including the launcher and the resume observer, stays composed
    // while the section is collapsed, so permission tracking continues.
    if (!visible) return
    if (!firebase) {
        Text("Для доставки нужны сервисы Google Play.", color = Muted, fontSize = 11.sp)
        return
    }

    if (!granted) {
        TextButton(onClick = {
            val asked = preferences.getBoolean("permissionAsked", false)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // After the first request the system dialog is only shown again while a rationale is due;
                // otherwise the user is sent to the app's notification settings.
                val activity = context as? Activity
                // True only when a request was made before, the context is an Activity and a
                // rationale is due. If the context is not an Activity, every tap after the first
                // goes to settings.
                val denied = asked && activity != null &&
                    ActivityCompat.shouldShowRequestPermissionRationale(
                        activity,
                        Manifest.permission.POST_NOTIFICATIONS,
                    )
                // First tap: asked is false, so the dialog shows. After one denial the rationale
                // is due and the dialog shows again. Once the rationale is no longer due, the
                // settings screen opens instead.
                if (!asked || denied) {
                    // Set before launching, so a dismissed dialog still counts as asked on the
                    // next tap.
                    preferences.edit().putBoolean("permissionAsked", true).apply()
                    launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
                } else {
                    context.startActivity(
                        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName),
                    )
                }
            } else {
                // Below API 33 there is no runtime notification permission to request, so only the
                // settings screen can change it.
                context.startActivity(
                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName),
                )
            }
        }) { Text("Разрешить уведомления", color = Snow, fontSize = 12.sp) }
    }

    PushKind.entries.filter { it.optional }.forEach { kind ->
        val value = remember { mutableStateOf(LauncherPush.enabled(context, kind)) }
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                kind.label,
                modifier = Modifier.weight(1f),
                color = Snow,
                fontSize = 12.sp,
            )
            Switch(
                checked = value.value,
                onCheckedChange = {
                    value.value = it
                    LauncherPush.select(context, kind, it)
                },
            )
        }
    }

    // Disabled until notifications are allowed.
    TextButton(
        enabled = granted,
        onClick = {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { result ->
                status = if (result.isSuccessful && !result.result.isNullOrBlank()) {
                    // Runs when the token request completes. Only a successful, non-blank token is
                    // copied; any other outcome sets the fallback message.
                    val clip = ClipData.newPlainText("Тестовый токен FCM", result.result)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // From API 33 the clip is flagged sensitive, so the system clipboard
                        // preview does not show the token.
                        clip.description.extras = PersistableBundle().apply {
                            putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
                        }
                    }
                    context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(clip)
                    "Токен скопирован для теста в Firebase Console."
                } else {
                    "Тестовый токен пока недоступен. Проверьте соединение и сервисы Google Play."
                }
            }
        },
    ) { Text("Диагностика доставки", color = Snow, fontSize = 12.sp) }
    // The message stays until status is reset, which happens only when this composable leaves
    // composition.
    status?.let { Text(it, color = Muted, fontSize = 11.sp) }
}
