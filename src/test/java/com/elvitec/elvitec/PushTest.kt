/*
 * Drives the push path of the app under Robolectric: a service built from
 * OneSignalMessagingService receives tokens and RemoteMessage objects assembled from bundles. The
 * tests then read what it left behind in the notification shadow, in PushTokenHolder or in the
 * WebView's last evaluated script. The ActivityManager shadow decides whether the process counts
 * as foreground, which sets whether a message carrying a notification is posted. The service and
 * the notification shadow are lazy, so each test instance builds its own on first use.
 */
package com.elvitec.elvitec

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import com.onesignal.OneSignal
import host.idle
import host.idleUntil
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PushTest : AppTest() {
    private val service by lazy { Robolectric.buildService(OneSignalMessagingService::class.java).create().get() }
    private val notifications by lazy { shadowOf(context.getSystemService(NotificationManager::class.java)) }

    /**
     * Each pair becomes a string data entry. With notification set, the bundle also gets the keys
     * that give the message a notification titled "Motion" with body "Front door", which the
     * foreground case reads back.
     */
    private fun message(notification: Boolean, vararg data: Pair<String, String>) = RemoteMessage(Bundle().apply {
        data.forEach { (key, value) -> putString(key, value) }
        if (notification) {
            putString("gcm.n.e", "1")
            putString("gcm.n.title", "Motion")
            putString("gcm.n.body", "Front door")
        }
    })

    /**
     * Replaces the running processes with one entry for this package, so the only importance the
     * service can find for it is foreground or cached.
     */
    private fun inForeground(foreground: Boolean) = shadowOf(context.getSystemService(ActivityManager::class.java))
        .setProcesses(listOf(ActivityManager.RunningAppProcessInfo(context.packageName, 1, null).apply {
            importance = if (foreground) ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
            else ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
        }))

    @Test
    fun theApplicationStartsOneSignalAndOutlivesAFailedTokenFetch() {
        val log = ByteArrayOutputStream()
        val out = System.out
        // Standard output goes to an auto-flushing stream over the buffer so the token-fetch
        // failure line can be searched for. The finally block puts the real stream back even when
        // the wait fails.
        System.setOut(PrintStream(log, true))
        try {
            idleUntil { log.toString().contains("Fetching FCM registration token failed") }
        } finally {
            System.setOut(out)
        }
        // OneSignal is still initialised after the failed fetch has been logged.
        assertTrue(OneSignal.isInitialized)
    }

    @Test
    fun newTokensBecomeThePushToken() {
        service.onNewToken("fcm-token-2")
        assertEquals("fcm-token-2", PushTokenHolder.getPushToken())
    }

    @Test
    fun aNotificationIsPostedInTheForegroundOrForDataOnlyMessagesAndOpensTheCamera() {
        // In the background, a message carrying a notification posts nothing under id 1001, while
        // a data-only one is posted there with its "alert" value as the text.
        inForeground(false)
        service.onMessageReceived(message(true, "u" to "1.2"))
        assertNull(notifications.getNotification(1001))

        service.onMessageReceived(message(false, "u" to "1.2", "alert" to "Motion at the gate"))
        assertEquals("Motion at the gate", notifications.getNotification(1001).extras.getString(Notification.EXTRA_TEXT))

        // In the foreground, the notification's own title and body are shown. Its content intent
        // opens MainActivity with the message's "u" value, here 3.4 rather than the earlier 1.2.
        inForeground(true)
        service.onMessageReceived(message(true, "u" to "3.4"))
        val shown = notifications.getNotification(1001)
        assertEquals("Motion", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Front door", shown.extras.getString(Notification.EXTRA_TEXT))
        val opens = shadowOf(shown.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, opens.component!!.className)
        assertEquals("3.4", opens.getStringExtra("u"))
    }

    @Test
    fun messageAndDeepLinkPayloadsReachThePageAsScript() {
        val activity = launch()
        // Returns the script the page got for one data-only message, or null when the last
        // evaluated script did not change. A repeat of the exact same script would also read as
        // null.
        fun pageGets(vararg data: Pair<String, String>): String? {
            val before = shadowOf(activity.webView).lastEvaluatedJavascript
            service.onMessageReceived(message(false, *data))
            idle()
            return shadowOf(activity.webView).lastEvaluatedJavascript.takeIf { it != before }
        }
        assertTrue(pageGets("custom" to """{"type":"message","message_id":"m1"}""")!!
            .contains("window.handleNewMessage(\"m1\", \"message\")"))
        assertTrue(pageGets("custom" to """{"type":"video_ready","video_id":"v1"}""")!!
            .contains("window.handleNewMessage(\"v1\", \"video_ready\")"))
        val link = "https://portal.example/cameras/1.2"
        assertTrue(pageGets("deep_link" to link)!!
            .contains("window.handleDeepLink(${JSONObject.quote(link)}, \"push_notification\")"))
        // A custom payload of type survey evaluates nothing new on the page.
        assertNull(pageGets("custom" to """{"type":"survey","message_id":"m2"}"""))
    }
}
