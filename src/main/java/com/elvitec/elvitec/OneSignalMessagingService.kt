/*
 * Receives FCM messages and token refreshes for the app. onMessageReceived decides whether to post
 * a notification itself: it does so whenever the app process is in the foreground, or in the
 * background when the message carries only data. It then merges the notification title and body
 * into the data map and routes it. Routing parses the JSON string under "custom" to choose a
 * type-specific handler and forwards any "deep_link". Each handler posts to
 * utils.NotificationManager from a main-thread coroutine.
 */
package com.elvitec.elvitec

import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.elvitec.elvitec.utils.NotificationManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class OneSignalMessagingService : FirebaseMessagingService() {
    
    /**
     * The channel is created here so that it exists before showForegroundNotification builds a
     * notification with CHANNEL_ID.
     */
    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }
    
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        
        Log.d(TAG, "FCM Token refreshed: $token")
        
        // Store the new token
        PushTokenHolder.setFCMToken(token)
    }
    
    /**
     * Only a background message that has a notification block is left to the system. For example,
     * a background message with data {"alert":"Ready"} and no notification block is still posted
     * by showForegroundNotification.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        
        Log.d(TAG, "Push notification received: ${remoteMessage.data}")
        
        // Check if app is in foreground
        if (isAppInForeground()) {
            Log.d(TAG, "App is in foreground, showing manual notification")
            showForegroundNotification(remoteMessage)
        } else if (remoteMessage.notification == null && remoteMessage.data.isNotEmpty()) {
            // Data-only message in background - show it manually
            Log.d(TAG, "App is in background with data-only notification, showing manual notification")
            showForegroundNotification(remoteMessage)
        } else {
            Log.d(TAG, "App is in background, system will show notification")
        }
        
        // Handle the notification data
        handlePushNotification(
            remoteMessage.data.toMutableMap().apply {
                // The data map is copied first, so a notification title or body overwrites data
                // keys named "title" or "body".
                remoteMessage.notification?.title?.let { put("title", it) }
                remoteMessage.notification?.body?.let { put("body", it) }
            }
        )
    }
    
    private fun handlePushNotification(payload: Map<String, Any>) {
        Log.d(TAG, "Handling push notification: $payload")
        extractNotificationData(payload)
    }
    
    private fun extractNotificationData(payload: Map<String, Any>) {
        // Extract custom data from the notification (FCM data values are strings: "custom" holds JSON)
        val customData = (payload["custom"] as? String)?.let { Gson().fromJson(it, Map::class.java) } as? Map<String, Any>
        customData?.let { data ->
            Log.d(TAG, "Custom data: $data")
            
            // Handle different notification types
            when (data["type"] as? String) {
                "video_ready" -> {
                    val videoId = data["video_id"] as? String
                    videoId?.let { handleVideoReadyNotification(it) }
                }
                "message" -> {
                    val messageId = data["message_id"] as? String
                    messageId?.let { handleMessageNotification(it) }
                }
                else -> {
                    // Handle generic notification
                    handleGenericNotification(data)
                }
            }
        }
        
        // Handle deep links
        val deepLink = payload["deep_link"] as? String
        deepLink?.let { handleDeepLink(it) }
    }
    
    private fun handleVideoReadyNotification(videoId: String) {
        Log.d(TAG, "Video ready notification - Video ID: $videoId")
        
        // Post video ready notification
        CoroutineScope(Dispatchers.Main).launch {
            NotificationManager.postMessageNotification(videoId, "video_ready")
        }
    }
    
    private fun handleMessageNotification(messageId: String) {
        Log.d(TAG, "Message notification - Message ID: $messageId")
        
        // Post message notification
        CoroutineScope(Dispatchers.Main).launch {
            NotificationManager.postMessageNotification(messageId, "message")
        }
    }
    
    private fun handleGenericNotification(customData: Map<String, Any>) {
        Log.d(TAG, "Generic notification - Data: $customData")
    }
    
    private fun handleDeepLink(url: String) {
        Log.d(TAG, "Deep link notification - URL: $url")
        
        // Post deep link
        CoroutineScope(Dispatchers.Main).launch {
            NotificationManager.postDeepLink(url, "push_notification")
        }
    }
    
    private fun isAppInForeground(): Boolean {
        val activityManager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        val runningAppProcesses = activityManager.runningAppProcesses
        // Matches only this package's process at foreground importance. A null process list counts
        // as background.
        return runningAppProcesses?.any { 
            it.processName == packageName && 
            it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND 
        } ?: false
    }
    
    private fun showForegroundNotification(remoteMessage: RemoteMessage) {
        val title = remoteMessage.notification?.title ?: ""
        // The body comes from data "alert", then the notification body, then a fixed text, while
        // the title falls back to "". For example, data-only {"alert":"Ready"} gives the title ""
        // and the body "Ready".
        val body = remoteMessage.data["alert"] ?: remoteMessage.notification?.body ?: "New notification"
        
        // Create intent for MainActivity, opened when the notification is tapped
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            // Pass notification data to MainActivity
            remoteMessage.notification?.title?.let { putExtra("title", it) }
            remoteMessage.notification?.body?.let { putExtra("body", it) }
            
            // Pass data payload
            remoteMessage.data.forEach { (key, value) ->
                putExtra(key, value)
            }
        }
        
        // A request code taken from the current time in milliseconds keeps PendingIntents for
        // separate notifications distinct, so FLAG_UPDATE_CURRENT does not overwrite an earlier
        // one's extras.
        val pendingIntent = PendingIntent.getActivity(
            this, 
            System.currentTimeMillis().toInt(), 
            intent, 
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(body)
            .setSmallIcon(R.drawable.ic_stat_notification)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .build()
        
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as android.app.NotificationManager
        // The fixed NOTIFICATION_ID makes each new notification replace the one shown before it.
        notificationManager.notify(NOTIFICATION_ID, notification)
    }
    
    private fun createNotificationChannel() {
        // Notification channels exist only from API 26. On older versions the builder's
        // PRIORITY_HIGH controls how the notification is shown instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                android.app.NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Notifications for Elvitec app when in foreground"
                enableLights(true)
                enableVibration(true)
            }
            
            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as android.app.NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }
    
    companion object {
        private const val TAG = "OneSignalMessaging"
        private const val NOTIFICATION_ID = 1001
        private const val CHANNEL_ID = "elvitec_foreground"
        private const val CHANNEL_NAME = "Elvitec Notifications"
    }
}
