/*
 * Hosts the app's web view full screen and feeds device details and notification events into its
 * shared view model. After first composition, one effect fills the model's device fields, a second
 * polls for a changed push token for about thirty seconds, and a third starts collectors for five
 * NotificationManager flows. Each collector hands its event to a top-level handler that either
 * loads a URL through the model or runs a script in the page through evaluateJavaScript. All three
 * effects are keyed on Unit, so they start once when the composable enters composition and are
 * cancelled when it leaves.
 */
package com.elvitec.elvitec.ui

import android.os.Build
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.elvitec.elvitec.PushTokenHolder
import com.elvitec.elvitec.models.WebViewViewModel
import com.elvitec.elvitec.utils.DeviceIdentifier
import com.elvitec.elvitec.utils.NotificationManager
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun ContentView(viewModel: WebViewViewModel? = null) {
    val context = LocalContext.current

    // Use provided viewModel or create new one
    val webViewModel = viewModel ?: remember { WebViewViewModel() }

    // Configure the viewModel immediately
    LaunchedEffect(Unit) {
        val deviceIdentifier = DeviceIdentifier.getInstance(context)
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)

        // These fields are written inside a coroutine, so they are not yet set while the first
        // frame is composed.
        webViewModel.phoneId = deviceIdentifier.getUUID()
        webViewModel.phoneName = Build.MODEL
        webViewModel.phoneModel = "${Build.MANUFACTURER} ${Build.MODEL}"
        // Gives, for example, "1.4.0 (12)" when versionName is 1.4.0 and versionCode is 12.
        webViewModel.appVersion = "${packageInfo.versionName} (${packageInfo.versionCode})"
        webViewModel.pushToken = PushTokenHolder.getPushToken()

        println("Device initialized - UUID: ${webViewModel.phoneId}, FCM Push token: ${webViewModel.pushToken}")
    }

    // Also update when push token changes (only if key actually changes)
    LaunchedEffect(Unit) {
        // Fifteen rounds of a 2000 ms delay cover 30 seconds. The model is changed and saved only
        // when the token is non-empty and differs from the current one, so an unchanged or
        // still-empty token writes nothing.
        repeat(15) { // Check for 30 seconds
            kotlinx.coroutines.delay(2000)
            val newToken = PushTokenHolder.getFCMToken()
            if (newToken.isNotEmpty() && newToken != webViewModel.pushToken) {
                println("FCM token updated: $newToken")
                webViewModel.pushToken = newToken
                webViewModel.saveDataToLocalStorage()
            }
        }
    }

    // Start notification listeners immediately
    LaunchedEffect(Unit) {
        println("ContentView: Setting up all notification flow listeners")

        // Universal links (started first: the launch link is posted once push events are collected)
        launch {
            // Each collect suspends for as long as its flow runs, so every flow needs its own
            // child coroutine. Collecting the flows one after another would leave every flow after
            // the first unread. All these children share the effect's scope and are cancelled with
            // it.
            NotificationManager.universalLinkFlow.collect { linkEvent ->
                handleUniversalLink(linkEvent.url, linkEvent.source, webViewModel)
            }
        }

        // Push notifications
        launch {
            println("ContentView: Starting push notification flow collection")
            NotificationManager.pushNotificationFlow.collect { pushEvent ->
                println("ContentView: Handling push notification from ${pushEvent.source}")
                // Handed to the page once the page it opens has finished loading
                webViewModel.setPendingNotificationPayload(pushEvent.payload)
                // Payload and source are stored before handlePushNotification calls loadUrl, so
                // both are already set when that navigation starts.
                webViewModel.setPendingNotificationSource(pushEvent.source)
                handlePushNotification(pushEvent.payload, pushEvent.source, webViewModel)
            }
        }

        // WebView refresh
        launch {
            println("ContentView: Starting WebView refresh flow collection")
            NotificationManager.webViewRefreshFlow.collect { refreshEvent ->
                println("ContentView: *** REFRESH EVENT RECEIVED *** - ${refreshEvent.backgroundDuration} seconds in background")
                // The loaded flag is cleared before the reload, so anything reading
                // isWebViewLoaded sees false until the page reports loading again.
                webViewModel.isWebViewLoaded = false
                webViewModel.refreshWebView()
                println("ContentView: WebView refresh triggered successfully")
            }
        }

        // Message notifications
        launch {
            println("ContentView: Starting message notification flow collection")
            NotificationManager.messageNotificationFlow.collect { messageEvent ->
                println("ContentView: Message notification - ID: ${messageEvent.messageId}, Source: ${messageEvent.source}")
                handleMessageNotification(messageEvent.messageId, messageEvent.source, webViewModel)
            }
        }

        // Deep link notifications
        launch {
            println("ContentView: Starting deep link flow collection")
            NotificationManager.deepLinkFlow.collect { deepLinkEvent ->
                println("ContentView: Deep link - URL: ${deepLinkEvent.url}, Source: ${deepLinkEvent.source}")
                handleDeepLink(deepLinkEvent.url, deepLinkEvent.source, webViewModel)
            }
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .systemBarsPadding(),
        contentAlignment = Alignment.TopStart
    ) {
        ImprovedWebView(
            viewModel = webViewModel,
            modifier = Modifier
                .fillMaxSize()
                .imePadding()
        )
    }
}

// Push notification handlers
fun handlePushNotification(payload: Map<String, Any?>, source: String, webViewViewModel: WebViewViewModel) {
    // Extract deep link fields
    val logger = payload["l"] as? String ?: ""
    // A key that is missing or holds a non-String value becomes "", which the checks below treat
    // as absent.
    val uidd = payload["u"] as? String ?: ""
    val eventId = payload["id"] as? String ?: ""
    val startTime = payload["s"] as? String ?: ""
    // Take l="x" and u="A1": the path ends in A1 and the query carries uidd=A1, eventId=,
    // logger=x, startTime= and source=push. With l empty and u="A1", only the bare camera path is
    // loaded. With both empty, nothing is loaded.
    if (logger.isNotEmpty()) {
        val url = "https://app.camera-portal.example/cameras/$uidd?uidd=$uidd&eventId=$eventId&logger=$logger&startTime=$startTime&source=push"
        webViewViewModel.loadUrl(url)
    } else if (uidd.isNotEmpty()) {
        val url = "https://app.camera-portal.example/cameras/$uidd"
        webViewViewModel.loadUrl(url)
    } else {
        println("No 'u' value in payload, not loading camera URL.")
    }
}

private fun handleUniversalLink(url: String, source: String, webViewViewModel: WebViewViewModel) {
    // The source is appended as one more query parameter. For source "push", "/page?a=1" becomes
    // "/page?a=1&source=push" and "/page" becomes "/page?source=push".
    val urlToLoad = if (url.contains("?")) {
        "$url&source=$source"
    } else {
        "$url?source=$source"
    }

    webViewViewModel.loadUrl(urlToLoad)
}

fun handleMessageNotification(messageId: String, source: String, webViewViewModel: WebViewViewModel) {
    // Values are passed as quoted JS string literals so they cannot break out of the script
    val quotedId = JSONObject.quote(messageId)
    val quotedSource = JSONObject.quote(source)
    // JSONObject.quote wraps each value in double quotes and escapes it. For example, ab"c is
    // inserted as "ab\"c". If the page has not yet defined window.handleNewMessage, the values are
    // stored in window.pendingMessage. A second message that arrives before the handler exists
    // overwrites the first, so only the latest one is kept.
    val jsMessage = """
        (function() {
            if (window.handleNewMessage) {
                window.handleNewMessage($quotedId, $quotedSource);
            } else {
                window.pendingMessage = {messageId: $quotedId, source: $quotedSource};
            }
            console.log('Message notification processed: ' + $quotedId);
        })();
    """.trimIndent()

    webViewViewModel.evaluateJavaScript(jsMessage)
}

fun handleDeepLink(url: String, source: String, webViewViewModel: WebViewViewModel) {
    // Values are passed as quoted JS string literals so they cannot break out of the script
    val quotedUrl = JSONObject.quote(url)
    val quotedSource = JSONObject.quote(source)
    // This uses the same pattern with window.handleDeepLink. The fallback window.pendingDeepLink
    // also holds only the most recent link.
    val jsMessage = """
        (function() {
            if (window.handleDeepLink) {
                window.handleDeepLink($quotedUrl, $quotedSource);
            } else {
                window.pendingDeepLink = {url: $quotedUrl, source: $quotedSource};
            }
            console.log('Deep link notification processed: ' + $quotedUrl);
        })();
    """.trimIndent()

    webViewViewModel.evaluateJavaScript(jsMessage)
}
