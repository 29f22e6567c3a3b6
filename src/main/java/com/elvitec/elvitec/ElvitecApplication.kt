/*
 * Sets up push messaging when the process starts. onCreate records the singleton instance and then
 * configures OneSignal. It asks for notification permission and reads the OneSignal push token in
 * main-thread coroutines, and it requests the FCM registration token asynchronously. Both tokens
 * are stored in PushTokenHolder.
 */
package com.elvitec.elvitec

import android.app.Application
import android.os.Handler
import android.os.Looper
import com.google.firebase.messaging.FirebaseMessaging
import com.onesignal.OneSignal
import com.onesignal.debug.LogLevel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

open class ElvitecApplication : Application() {
    
    companion object {
        /**
         * Set only in onCreate, so it is null until the Application object has been created.
         */
        private var instance: ElvitecApplication? = null
        
        /**
         * Throws IllegalStateException if it is called before onCreate has assigned instance.
         */
        fun getInstance(): ElvitecApplication {
            return instance ?: throw IllegalStateException(
                instance?.getString(R.string.application_not_initialized) ?: "Application not initialized"
            )
        }
    }
    
    override fun onCreate() {
        super.onCreate()
        // Assigned before setupOneSignal, so anything started from there can already use
        // getInstance.
        instance = this
        
        setupOneSignal()
    }
    
    private fun setupOneSignal() {
        // Set before initWithContext so that initialization itself logs at verbose level.
        OneSignal.Debug.logLevel = LogLevel.VERBOSE
        OneSignal.initWithContext(this, "ONESIGNAL_APP_ID_PLACEHOLDER")
        
        CoroutineScope(Dispatchers.Main).launch {
            try {
                // requestPermission suspends until the user answers, which is why it runs inside a
                // coroutine.
                val permission = OneSignal.Notifications.requestPermission(fallbackToSettings = false)
                println("User accepted notifications: $permission")
            } catch (e: Exception) {
                println("Error requesting notification permission: ${e.message}")
            }
        }
        
        CoroutineScope(Dispatchers.Main).launch {
            try {
                // The token can still be null right after initialization. A null token is not
                // stored, so getOneSignalToken keeps returning "".
                val pushToken = OneSignal.User.pushSubscription.token
                if (pushToken != null) {
                    println("OneSignal push token: $pushToken")
                    PushTokenHolder.setOneSignalToken(pushToken)
                }
            } catch (e: Exception) {
                println("Error getting OneSignal token: ${e.message}")
            }
        }
        
        // Initialize FCM token
        initializeFCMToken()
    }
    
    private fun initializeFCMToken() {
        // The listener runs later. On failure nothing is stored, and getFCMToken returns "" until
        // a token arrives, for example through OneSignalMessagingService.onNewToken.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                println("Fetching FCM registration token failed: ${task.exception}")
                return@addOnCompleteListener
            }
            
            // Get new FCM registration token
            val fcmToken = task.result
            println("FCM registration token: $fcmToken")
            
            // Store the token
            PushTokenHolder.setFCMToken(fcmToken!!)
        }
    }
    
    fun runOnMainThread(action: () -> Unit) {
        // Posting to the main looper's queue means the action runs later, even when the caller is
        // already on the main thread.
        Handler(Looper.getMainLooper()).post(action)
    }
}
