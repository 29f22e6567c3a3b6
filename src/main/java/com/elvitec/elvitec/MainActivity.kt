package com.elvitec.elvitec

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import com.elvitec.elvitec.models.WebViewViewModel
import com.elvitec.elvitec.services.VersionCheckService
import com.elvitec.elvitec.ui.ContentView
import com.elvitec.elvitec.ui.theme.ElvitecTheme
import com.elvitec.elvitec.utils.NotificationManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    lateinit var webViewViewModel: WebViewViewModel
    private var universalLinkUrl: String? = null
    /**
     * Zero means no pause is pending. onPause sets it, and onResume reads it and then resets it to
     * zero. The first onResume after onCreate therefore skips both checks.
     */
    private var backgroundTimestamp: Long = 0 // Absolute timestamp when entering background
    /**
     * 10 minutes: 10 × 60 × 1000 = 600000 ms. A pause that lasts exactly this long already
     * triggers a refresh.
     */
    private val backgroundRefreshThreshold: Long = 600000 // 10 minutes in milliseconds
    private lateinit var versionCheckService: VersionCheckService

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Initialize WebView ViewModel
        webViewViewModel = WebViewViewModel()
        versionCheckService = VersionCheckService(this)
        
        // Enable edge-to-edge
        enableEdgeToEdge()
        WindowCompat.setDecorFitsSystemWindows(window, false)
        
        // Black status and navigation bars
        window.statusBarColor = android.graphics.Color.BLACK
        window.navigationBarColor = android.graphics.Color.BLACK
        
        // Handle back button press
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                println("MainActivity: Back button pressed")
                when {
                    webViewViewModel.canGoBack() -> {
                        println("MainActivity: Going back in WebView navigation stack")
                        webViewViewModel.goBack()
                    }
                    webViewViewModel.canGoBackInHistory() -> {
                        println("MainActivity: Going back in WebView history")
                        webViewViewModel.goBackInHistory()
                    }
                    else -> {
                        println("MainActivity: No WebView navigation available, ignoring back press")
                        // Don't call the system back action if WebView has no history
                    }
                }
            }
        })
        
        setContent {
            // Handle launch intent on startup
            LaunchedEffect(Unit) {
                // This runs once each time the activity is created. After recreation, the same
                // launch intent and its link are handled again. A push posted before ContentView
                // collects push events would be lost, so this waits for its collector.
                NotificationManager.pushNotificationSubscribers.first { it > 0 }
                handleLaunchIntent(intent)
                // Check for version updates on startup
                checkForVersionUpdateAtStartup()
            }
            
            ElvitecTheme {
                Surface(
                    modifier = Modifier.fillMaxSize()
                ) {
                    ContentView(
                        viewModel = webViewViewModel
                    )
                }
            }
        }
    }
    
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent is not called, so getIntent() still returns the original launch intent.
        handleLaunchIntent(intent)
    }
    
    private fun handleLaunchIntent(intent: Intent) {
        when (intent.action) {
            // A view intent without data is ignored.
            Intent.ACTION_VIEW -> {
                // Universal link
                intent.data?.let { uri ->
                    val url = uri.toString()
                    handleUniversalLink(url, "launch")
                }
            }
            else -> {
                // Check for push notification launch
                if (intent.extras != null) {
                    handlePushNotificationLaunch(intent.extras!!)
                }
            }
        }
    }
    
    private fun handleUniversalLink(url: String, source: String) {
        println("Universal link received: $url, Source: $source")
        
        // Each link is an event, so one equal to the last loads again
        NotificationManager.postUniversalLink(url, source)
    }
    
    private fun handlePushNotificationLaunch(extras: Bundle) {
        println("Push notification launch detected")
        
        // Extract notification data
        val notificationData = mutableMapOf<String, Any>()
        for (key in extras.keySet()) {
            // Keys with null values are skipped. If every value is null, nothing is posted.
            extras.get(key)?.let { value ->
                notificationData[key] = value
            }
        }
        
        if (notificationData.isNotEmpty()) {
            NotificationManager.postPushNotification(notificationData, "launch")
        }
    }
    
    override fun onResume() {
        super.onResume()
        println("MainActivity: onResume() called")
        
        // Check if WebView should be refreshed based on time in background
        if (backgroundTimestamp > 0) {
            // For example, a resume 660000 ms after the pause is at or above the threshold, so a
            // refresh is posted with 660.0 seconds.
            val timeInBackground = System.currentTimeMillis() - backgroundTimestamp
            println("MainActivity: App was in background for: ${timeInBackground}ms (${timeInBackground / 60000.0} minutes)")
            println("MainActivity: Background refresh threshold: ${backgroundRefreshThreshold}ms (${backgroundRefreshThreshold / 60000.0} minutes)")
            
            if (timeInBackground >= backgroundRefreshThreshold) {
                println("MainActivity: *** POSTING WEBVIEW REFRESH EVENT *** - ${timeInBackground / 1000.0} seconds")
                NotificationManager.postWebViewRefresh(timeInBackground / 1000.0)
                println("MainActivity: WebView refresh event posted successfully")
            } else {
                println("MainActivity: Not refreshing - time in background (${timeInBackground / 60000.0} min) < threshold (${backgroundRefreshThreshold / 60000.0} min)")
            }
            
            // Check for version updates
            checkForVersionUpdate()
            
            // Clear timestamp after processing
            backgroundTimestamp = 0
        } else {
            println("MainActivity: No background timestamp recorded")
        }
    }
    
    private fun checkForVersionUpdate() {
        // This coroutine is tied to the activity's lifecycle and is cancelled if the activity is
        // destroyed.
        lifecycleScope.launch {
            try {
                println("MainActivity: Checking for version updates...")
                val baseURL = webViewViewModel.baseURL
                val result = versionCheckService.checkForNewVersion(baseURL)
                
                if (result.hasNewVersion) {
                    println("MainActivity: *** NEW VERSION DETECTED *** - Current: ${result.currentVersion}, Previous: ${result.lastVersion}")
                    println("MainActivity: *** POSTING WEBVIEW REFRESH EVENT FOR VERSION UPDATE ***")
                    // A version change always triggers a refresh, independent of time spent in the
                    // background.
                    NotificationManager.postWebViewRefresh(0.0)
                    println("MainActivity: WebView refresh event posted for version update")
                } else {
                    println("MainActivity: No version change detected - Current: ${result.currentVersion}, Previous: ${result.lastVersion}")
                }
            } catch (e: Exception) {
                println("MainActivity: Error checking version: ${e.message}")
            }
        }
    }
    
    private fun checkForVersionUpdateAtStartup() {
        lifecycleScope.launch {
            try {
                println("MainActivity: Checking for version updates at startup...")
                val baseURL = webViewViewModel.baseURL
                // Result is not used at startup; the check only records the current version
                versionCheckService.checkForNewVersion(baseURL)
            } catch (e: Exception) {
                println("MainActivity: Error checking version at startup: ${e.message}")
            }
        }
    }
    
    override fun onPause() {
        super.onPause()
        // Record the absolute timestamp when app enters background
        backgroundTimestamp = System.currentTimeMillis()
        println("MainActivity: onPause() called - App entered background at: $backgroundTimestamp")
    }
}
