package com.elvitec.elvitec.models

import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.elvitec.elvitec.BuildConfig
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Date

/**
 * WebView ViewModel
 * Manages device data, push token, and WebView state
 */
class WebViewViewModel {

    // Device and app data
    var pushToken by mutableStateOf("")
    var phoneId by mutableStateOf("")
    var phoneName by mutableStateOf("")
    var phoneModel by mutableStateOf("")
    var appVersion by mutableStateOf("")

    // WebView loading state
    var isWebViewLoaded by mutableStateOf(false)
    var webViewState by mutableStateOf(WebViewState.LOADING)
    var webViewError by mutableStateOf<WebViewError?>(null)
    var errorMessage by mutableStateOf("")
    var isInitialLoad by mutableStateOf(true)

    // Website URL
    var baseURL = BuildConfig.BASE_URL

    // Loading timeout - 30 seconds
    private val loadingTimeoutMillis = 30000L
    /**
     * Only one timeout job is kept; each start cancels the previous one.
     */
    private var loadingTimeoutJob: Job? = null

    // Cache cleanup timer
    private var cacheCleanupJob: Job? = null
    private var lastCacheCleanup = Date()

    // WebView navigation stack management
    private val webViewStack = mutableListOf<WebView>()
    var currentWebView by mutableStateOf<WebView?>(null)
        private set

    // Permission request storage for WebView
    private var pendingPermissionRequest: android.webkit.PermissionRequest? = null

    // Notification handling
    private var pendingNotificationPayload: Map<String, Any>? = null
    private var pendingNotificationSource: String? = null

    // Reference to the WebView for data injection
    private var webView: WebView? = null

    // Function to update the WebView reference and perform initial setup
    fun setWebView(webView: WebView) {
        this.webView = webView

        // Add the main WebView to stack if it's the first one
        if (webViewStack.isEmpty()) {
            webViewStack.add(webView)
            currentWebView = webView
            println("WebViewViewModel: Initialized stack with main WebView, stack size: ${webViewStack.size}")
        }

        // Start cache cleanup timer
        startCacheCleanupTimer()
    }

    // Function to handle new WebView instances from popup windows
    fun handleNewWindow(newWebView: WebView) {
        println("WebViewViewModel: Adding new window to navigation stack")
        // Popups go on top and become currentWebView, while scripts, reload and history still act
        // on the WebView given to setWebView.
        webViewStack.add(newWebView)
        currentWebView = newWebView

        println("WebViewViewModel: New window added, stack size: ${webViewStack.size}, currentWebView updated")
    }

    // Function to check if we can go back to previous window
    fun canGoBack(): Boolean {
        // The bottom entry is never popped, so back navigation is possible only while a popup is
        // on top.
        val canGoBack = webViewStack.size > 1
        println("WebViewViewModel: canGoBack() called - stack size: ${webViewStack.size}, can go back: $canGoBack")
        return canGoBack
    }

    // Function to navigate back to previous window
    fun goBack(): Boolean {
        if (canGoBack()) {
            // Remove current WebView from stack and clean it up
            val currentView = webViewStack.removeLastOrNull()
            currentView?.destroy()

            // Update current WebView to the previous one
            currentWebView = webViewStack.lastOrNull()

            println("WebViewViewModel: Navigated back, stack size: ${webViewStack.size}")
            return true
        }
        return false
    }

    // Function to check if WebView can go back in its history
    fun canGoBackInHistory(): Boolean {
        return webView?.canGoBack() ?: false
    }

    // Function to navigate back in WebView history
    fun goBackInHistory() {
        webView?.goBack()
    }

    // Function to load a specific URL
    fun loadUrl(url: String) {
        webView?.loadUrl(url)
    }

    // Function to refresh the current WebView - simple refresh without clearing stack or data
    fun refreshWebView() {
        println("WebViewViewModel: Refreshing WebView - reloading current page")

        // Simply reload the current URL in the main WebView
        webView?.reload()

        // Reset the loading state for visual feedback
        isWebViewLoaded = false
        webViewState = WebViewState.LOADING
        webViewError = null
        errorMessage = ""
    }

    // Function to retry loading the web view
    fun retryLoading() {
        println("WebViewViewModel: Retrying to load website")
        webViewState = WebViewState.LOADING
        webViewError = null
        errorMessage = ""
        isWebViewLoaded = false
        // Setting this again lets errors during the retry show the error screen.
        isInitialLoad = true

        // Load the URL
        webView?.loadUrl(baseURL)
    }

    // Function to set loading error - only shows errors during initial load
    fun setLoadingError(error: WebViewError, message: String) {
        println("WebViewViewModel: Error occurred - $error: $message (initial load: ${isInitialLoad})")

        // Cancel timeout
        cancelLoadingTimeout()

        // Only setLoadingSuccess clears isInitialLoad, so errors stay visible until one load
        // succeeds.
        if (isInitialLoad) {
            // Show error screen only during initial load
            webViewState = WebViewState.ERROR
            webViewError = error
            errorMessage = message
            isWebViewLoaded = false
        } else {
            // After initial load, let website handle errors internally
            println("WebViewViewModel: Ignoring error - not initial load, website will handle it")
        }
    }

    // Function to set loading success
    fun setLoadingSuccess() {
        println("WebViewViewModel: Setting success state")

        // Cancel timeout
        cancelLoadingTimeout()

        webViewState = WebViewState.LOADED
        webViewError = null
        errorMessage = ""
        isWebViewLoaded = true
        isInitialLoad = false // Mark that initial load is complete
    }

    // Function to start loading timeout
    fun startLoadingTimeout() {
        loadingTimeoutJob?.cancel()
        loadingTimeoutJob = CoroutineScope(Dispatchers.Main).launch {
            delay(loadingTimeoutMillis)
            // If success or an error came first, the state is no longer LOADING and nothing
            // happens.
            if (webViewState == WebViewState.LOADING) {
                println("WebViewViewModel: Loading timeout reached")
                setLoadingError(WebViewError.TIMEOUT, "Page took too long to load")
            }
        }
    }

    // Function to cancel loading timeout
    fun cancelLoadingTimeout() {
        loadingTimeoutJob?.cancel()
        loadingTimeoutJob = null
    }

    // Function to evaluate JavaScript in the WebView
    fun evaluateJavaScript(script: String, callback: ((String?) -> Unit)? = null) {
        // With no callback, null is passed and the result is discarded.
        webView?.evaluateJavascript(script, callback?.let { cb ->
            ValueCallback<String> { result -> cb.invoke(result) }
        })
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private fun escapeForJs(value: String): String {
        // Backslashes go first; otherwise those added for quotes would be doubled. For example,
        // a'b becomes a\'b.
        return value.replace("\\", "\\\\")
            .replace("'", "\\'")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
    }

    // Function to save device data to WebView's localStorage
    fun saveDataToLocalStorage() {
        // The pending notification is sent only from this callback, after the storage script has
        // run.
        evaluateJavaScript("""
            (function() {
                // Store values in localStorage (persists across sessions)
                localStorage.setItem('platform', 'android');
                localStorage.setItem('pushToken', '${escapeForJs(pushToken)}');
                localStorage.setItem('phoneId', '${escapeForJs(phoneId)}');
                localStorage.setItem('phoneName', '${escapeForJs(phoneName)}');
                localStorage.setItem('phoneModel', '${escapeForJs(phoneModel)}');
                localStorage.setItem('appVersion', '${escapeForJs(appVersion)}');
                console.log('Device data saved to localStorage - UUID: ${escapeForJs(phoneId)}, Push token: ${escapeForJs(pushToken)}');
            })();
        """.trimIndent()) { result ->
            println("Data saved to localStorage, result: $result")

            // Process any pending notification now that localStorage is ready
            processPendingNotification()
        }
    }

    /**
     * Process any pending notification payload
     */
    private fun processPendingNotification() {
        // Both values must be set; if either is missing, both stay stored until a later call.
        if (pendingNotificationPayload != null && pendingNotificationSource != null) {
            val payload = pendingNotificationPayload!!
            val source = pendingNotificationSource!!

            println("Processing pending notification from $source")

            // Reset pending notification data
            pendingNotificationPayload = null
            pendingNotificationSource = null

            // Send notification to the web page
            try {
                evaluateJavaScript("""
                    (function() {
                        var payload = ${convertMapToJsonString(payload)};
                        var source = '${escapeForJs(source)}';
                        
                        // Send to your web app's notification handler
                        if (window.handlePushNotification) {
                            window.handlePushNotification(payload, source);
                        } else {
                            // Set up a timeout to try again in case the handler loads later
                            setTimeout(function() {
                                if (window.handlePushNotification) {
                                    window.handlePushNotification(payload, source);
                                }
                            }, 1000);
                        }
                        
                        console.log('Pending push notification processed:', payload);
                    })();
                """.trimIndent()) { result ->
                    if (result != null) {
                        println("Pending notification processed successfully")
                    } else {
                        println("Error processing pending notification")
                    }
                }
            } catch (e: Exception) {
                println("Error serializing pending notification: ${e.message}")
            }
        }
    }

    /**
     * Convert map to JSON string safely
     */
    private fun convertMapToJsonString(map: Map<String, Any>): String {
        return try {
            Gson().toJson(map)
        } catch (e: Exception) {
            println("Error converting map to JSON: ${e.message}")
            "{}"
        }
    }

    // Function to clear WebView cache if older than 10 minutes
    private fun clearOldWebViewCache() {
        // 10 * 60 * 1000 = 600000 ms.
        val tenMinutesAgo = Date(System.currentTimeMillis() - 10 * 60 * 1000)

        // Clearing happens only if the last clear is more than 10 minutes old; clearCache(true)
        // also removes disk files.
        if (lastCacheCleanup.before(tenMinutesAgo)) {
            // Clear only the WebView cache
            webView?.clearCache(true)

            lastCacheCleanup = Date()
            println("WebView cache older than 10 minutes has been cleared")
        }
    }

    // Function to start the cache cleanup timer
    private fun startCacheCleanupTimer() {
        // Each setWebView call restarts the timer, so only one loop runs.
        cacheCleanupJob?.cancel()
        cacheCleanupJob = CoroutineScope(Dispatchers.Main).launch {
            // The loop ends only when the job is cancelled.
            while (true) {
                delay(10 * 60 * 1000L) // 10 minutes
                clearOldWebViewCache()
            }
        }
    }

    // Function to stop the cache cleanup timer
    fun stopCacheCleanupTimer() {
        cacheCleanupJob?.cancel()
        cacheCleanupJob = null
    }

    // Function to get stack information for debugging
    fun getStackInfo(): String {
        return "Stack size: ${webViewStack.size}, Current WebView: ${currentWebView != null}"
    }

    // Function to store pending permission request
    fun storePendingPermissionRequest(request: android.webkit.PermissionRequest) {
        // Only one request is held; storing another replaces it.
        pendingPermissionRequest = request
        println("WebViewViewModel: Stored pending permission request for: ${request.resources.joinToString()}")
    }

    // Function to handle permission result from activity
    fun handlePermissionResult(isGranted: Boolean) {
        val request = pendingPermissionRequest
        if (request != null) {
            if (isGranted) {
                println("WebViewViewModel: Microphone permission granted, allowing WebView request")
                // Only audio capture is granted, whatever other resources the request listed.
                request.grant(arrayOf(android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE))
            } else {
                println("WebViewViewModel: Microphone permission denied, denying WebView request")
                request.deny()
            }
            // Cleared so a later result cannot answer the same request again.
            pendingPermissionRequest = null
        } else {
            println("WebViewViewModel: No pending permission request found")
        }
    }

    /**
     * Get pending notification payload
     */
    fun getPendingNotificationPayload(): Map<String, Any>? = pendingNotificationPayload

    /**
     * Get pending notification source
     */
    fun getPendingNotificationSource(): String? = pendingNotificationSource

    /**
     * Set pending notification payload
     */
    fun setPendingNotificationPayload(payload: Map<String, Any>?) {
        pendingNotificationPayload = payload
    }

    /**
     * Set pending notification source
     */
    fun setPendingNotificationSource(source: String?) {
        pendingNotificationSource = source
    }
}
