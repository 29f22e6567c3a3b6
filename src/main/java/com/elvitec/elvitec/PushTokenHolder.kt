package com.elvitec.elvitec

/**
 * Holds push notification tokens for FCM and OneSignal
 */
object PushTokenHolder {
    
    private var fcmToken: String? = null
    private var oneSignalToken: String? = null
    
    /**
     * Set the FCM token when it's received
     */
    fun setFCMToken(token: String) {
        fcmToken = token
        println("PushTokenHolder: FCM Token updated to $token")
    }
    
    /**
     * Set the OneSignal token when it's received
     */
    fun setOneSignalToken(token: String) {
        oneSignalToken = token
        println("PushTokenHolder: OneSignal Token updated to $token")
    }
    
    /**
     * Get the current FCM token, or an empty string if none is set
     */
    fun getFCMToken(): String {
        // Returns "" until setFCMToken has been called.
        return fcmToken ?: ""
    }
    
    /**
     * Get the current OneSignal token, or an empty string if none is set
     */
    fun getOneSignalToken(): String {
        return oneSignalToken ?: ""
    }
    
    /**
     * Get the current push token (the FCM token)
     */
    fun getPushToken(): String {
        // Always the FCM token. The OneSignal token is only available through getOneSignalToken.
        return getFCMToken()
    }
}
