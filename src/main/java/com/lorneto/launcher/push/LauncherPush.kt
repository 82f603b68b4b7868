/*
 * Keeps per-kind push choices in the "launcher_push" shared preferences and keeps Firebase topic
 * subscriptions and notification channels in step with them. select stores a user's choice,
 * resubscribes or unsubscribes that kind's topic when Play services are available, and removes the
 * kind's visible notifications when it is switched off. refresh runs the same subscription pass
 * for every kind. route turns a launch intent into a screen route.
 */
package com.lorneto.launcher.push

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailabilityLight
import com.google.firebase.messaging.FirebaseMessaging

object LauncherPush {
    fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences("launcher_push", Context.MODE_PRIVATE)

    /**
     * Non-optional kinds are always enabled. Optional kinds count as enabled until a false value
     * is stored under their key.
     */
    fun enabled(context: Context, kind: PushKind): Boolean =
        !kind.optional || preferences(context).getBoolean(kind.key, true)

    fun supported(context: Context): Boolean =
        GoogleApiAvailabilityLight.getInstance()
            .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS

    /**
     * Below API 33 there is no POST_NOTIFICATIONS runtime permission, so only the app-wide
     * notification switch is checked there.
     */
    fun allowed(context: Context): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled() &&
            (Build.VERSION.SDK_INT < 33 ||
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.POST_NOTIFICATIONS,
                ) == PackageManager.PERMISSION_GRANTED)

    /**
     * Creates one default-importance channel per kind. Repeated calls are allowed, so the
     * messaging service calls this before every post.
     */
    fun channels(context: Context) {
        context.getSystemService(NotificationManager::class.java)
            ?.createNotificationChannels(
                PushKind.entries.map {
                    NotificationChannel(
                        it.channel,
                        it.label,
                        NotificationManager.IMPORTANCE_DEFAULT,
                    )
                },
            )
    }

    fun select(context: Context, kind: PushKind, value: Boolean) {
        // Only optional kinds may be toggled; any other kind throws IllegalArgumentException.
        require(kind.optional)
        preferences(context).edit().putBoolean(kind.key, value).apply()
        if (supported(context)) {
            sync(context, kind, FirebaseMessaging.getInstance())
        }
        // Switching a kind off also cancels its notifications already on screen, matched by
        // channel id.
        if (!value) {
            context.getSystemService(NotificationManager::class.java)
                ?.activeNotifications
                ?.filter { it.notification.channelId == kind.channel }
                ?.forEach { active ->
                    context.getSystemService(NotificationManager::class.java)
                        ?.cancel(active.tag, active.id)
                }
        }
    }

    /**
     * The topic name equals the channel id, for example yankyzz_news, and it follows the stored
     * preference rather than the value just passed.
     */
    private fun sync(context: Context, kind: PushKind, messaging: FirebaseMessaging) {
        if (enabled(context, kind)) messaging.subscribeToTopic(kind.channel)
        else messaging.unsubscribeFromTopic(kind.channel)
    }

    /**
     * Without Play services or notification permission this returns early and leaves existing
     * subscriptions unchanged.
     */
    fun refresh(context: Context) {
        if (!supported(context) || !allowed(context)) return
        val messaging = FirebaseMessaging.getInstance()
        PushKind.entries.forEach { sync(context, it, messaging) }
    }

    /**
     * An explicit category extra wins. An intent that carries only google.message_id goes to the
     * SYSTEM route, and anything else gives null.
     */
    fun route(intent: Intent?): String? {
        val category = PushKind.from(intent?.getStringExtra("category"))
        return when {
            category != null -> category.route
            intent?.hasExtra("google.message_id") == true -> PushKind.SYSTEM.route
            else -> null
        }
    }
}
