/*
 * Runs the push pipeline under Robolectric: it creates the notification channels, switches one
 * category off, feeds three data messages through LauncherMessagingService, and then reads the
 * shadow NotificationManager to see which notifications were posted. It also checks where each
 * notification's tap leads and how LauncherPush.route maps those intents, a tray-style intent and
 * a plain intent.
 */
package com.lorneto.launcher.push

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import com.lorneto.launcher.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LauncherPushTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val manager = app.getSystemService(NotificationManager::class.java)!!

    /**
     * Builds a data-only message, and the id is repeated in the title so each posted notification
     * is distinct.
     */
    private fun message(id: String, category: String) =
        RemoteMessage.Builder("launcher@fcm.googleapis.com").setMessageId(id)
            .addData("category", category).addData("title", "Заголовок $id").addData("body", "Текст").build()

    @Test
    fun deliveredMessagesShowOnTheirChannelsAndTapRoutesBack() {
        // The permission is granted first so that posting notifications is allowed in the test.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        LauncherPush.channels(app)
        // The two sets must be equal, so a missing channel or an extra channel fails the test.
        assertEquals(PushKind.entries.map { it.channel }.toSet(), manager.notificationChannels.map { it.id }.toSet())
        // The settings switch turns NEWS off; its messages are then dropped.
        LauncherPush.select(app, PushKind.NEWS, false)
        val service = Robolectric.buildService(LauncherMessagingService::class.java).create().get()
        service.onMessageReceived(message("u1", "update"))
        service.onMessageReceived(message("e1", "event"))
        service.onMessageReceived(message("n1", "news"))
        val shown = shadowOf(manager).allNotifications
        // The expected list keeps delivery order, and the news message is absent because its kind
        // was switched off.
        assertEquals(listOf("yankyzz_update", "yankyzz_event"), shown.map { it.channelId })
        // savedIntent reads back the Intent wrapped in each notification's PendingIntent.
        val taps = shown.map { shadowOf(it.contentIntent).savedIntent }
        taps.forEach {
            assertEquals(MainActivity::class.java.name, it.component?.className)
            assertEquals("com.lorneto.launcher.OPEN_PUSH", it.action)
        }
        // Update maps to downloads and event maps to notifications, in the same order as the
        // posted list.
        assertEquals(listOf("downloads", "notifications"), taps.map { LauncherPush.route(it) })
        // A tray message without our category opens notifications; a plain start routes nowhere.
        assertEquals("notifications", LauncherPush.route(Intent().putExtra("google.message_id", "0:1")))
        assertNull(LauncherPush.route(Intent()))
    }
}
