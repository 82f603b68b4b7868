/*
 * Receives push messages, works out their PushKind and posts each one as a notification whose tap
 * opens MainActivity with the kind's key attached. The kind comes from the data category,
 * otherwise from the notification's channel id, otherwise SYSTEM. Nothing is shown unless
 * LauncherPush reports that notifications are allowed and that the kind is enabled. A new token
 * triggers LauncherPush.refresh to resync topic subscriptions.
 */
package com.lorneto.launcher.push

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.lorneto.launcher.MainActivity
import com.lorneto.launcher.R
import java.util.UUID

class LauncherMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        LauncherPush.refresh(applicationContext)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // For example, data category "news" gives NEWS. With no category but channel id
        // "yankyzz_event" the result is EVENT, and with neither the message falls back to SYSTEM.
        val kind = PushKind.from(message.data["category"])
            ?: PushKind.entries.firstOrNull { it.channel == message.notification?.channelId }
            ?: PushKind.SYSTEM
        if (!LauncherPush.allowed(this) || !LauncherPush.enabled(this, kind)) return
        // Notification fields take precedence over data fields. Both are trimmed, and the title is
        // capped at 180 characters and the body at 2048.
        val title = (message.notification?.title ?: message.data["title"]).orEmpty()
            .trim().take(180)
        val body = (message.notification?.body ?: message.data["body"]).orEmpty()
            .trim().take(2048)
        // A message with neither a title nor a body is dropped.
        if (title.isBlank() && body.isBlank()) return
        // Channels are created before posting so that the kind's channel is sure to exist.
        LauncherPush.channels(this)
        // The message id serves as the notification tag and as the URI path. A random UUID stands
        // in when it is absent, so a message without an id never replaces an earlier notification.
        val notificationId = message.messageId ?: UUID.randomUUID().toString()
        // The per-message data URI makes each intent distinct, so FLAG_UPDATE_CURRENT with request
        // code 0 does not overwrite other notifications' pending intents.
        val intent = Intent(this, MainActivity::class.java)
            .setAction("com.lorneto.launcher.OPEN_PUSH")
            .setData(
                Uri.Builder().scheme("yankyzz").authority("message")
                    .appendPath(notificationId).build(),
            )
            .putExtra("category", kind.key)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val open = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notice = NotificationCompat.Builder(this, kind.channel)
            .setSmallIcon(R.drawable.ic_launcher_push)
            .setContentTitle(title.ifBlank { "YANKYZZ ROLEPLAY" })
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        // If posting is refused with a SecurityException, the message is dropped without further
        // handling.
        try {
            getSystemService(NotificationManager::class.java)
                ?.notify(notificationId, 1, notice)
        } catch (ignored: SecurityException) {
            return
        }
    }
}
